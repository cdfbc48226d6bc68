/*
 * Stands for any brush string that could not be parsed. All failures share this one instance.
 */
package com.daldario.zongzi.font.brush

object InvalidBrush : Brush(BrushType.INVALID, null) {
    override fun toString() = "invalid brush"
}
