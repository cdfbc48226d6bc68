/*
 * Destination for draws: bind before drawing, swap after.
 */
package com.daldario.filterengine.texture

interface RenderTarget {
    fun bind()
    fun swap()
    fun getHeight(): Int
    fun getWidth(): Int
}
