/*
 * A shape gives its corner points as x, y pairs in one flat array and answers whether a point lies
 * inside it.
 */
package com.daldario.zongzi.font.shape

interface Shape {

    val corners: FloatArray

    fun contains(x: Float, y: Float): Boolean
}
