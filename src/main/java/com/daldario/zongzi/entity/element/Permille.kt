/*
 * Converts between float scales and integer thousandths. toPermille truncates, so 1.2345f gives
 * 1234, and toPermilleRatio divides before converting.
 */
package com.daldario.zongzi.entity.element

fun toPermille(scale: Float) = (scale * 1000).toInt()

fun fromPermille(permille: Int) = permille.toFloat() / 1000f

fun scaleFromPermille(permille: Int, scale: Float) = fromPermille(permille) * scale

fun toPermilleRatio(value: Float, scale: Float) = toPermille(value / scale)
