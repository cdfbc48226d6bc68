/*
 * Holds one gradient stop: a position in GradientDrawer's 0..1000 coordinate space and a packed
 * color int.
 */
package com.daldario.filterengine.render.gradient

class ColorStop(val x: Int, val y: Int, val color: Int) {
    companion object
}
