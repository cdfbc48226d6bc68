/*
 * Describes one drawing pass of text: an offset, a stroke width and two brushes, one for the
 * outline and one for the fill, and converts it to and from the stored TextStroke form.
 */
package com.daldario.zongzi.text.render

import com.daldario.zongzi.entity.element.fromPermille
import com.daldario.zongzi.entity.element.TextStroke
import com.daldario.zongzi.entity.element.toPermille
import com.daldario.zongzi.font.brush.Brush
import com.daldario.zongzi.font.brush.BrushParser

/**
 * TextRenderer multiplies x, y and strokeWidth by its line height, so an x of 0.1 with a 40 px
 * line height shifts the layer 4 px.
 */
internal class TextLayer(
    val x: Float,
    val y: Float,
    val strokeWidth: Float,
    val stroke: Brush,
    val foreground: Brush
) {
    /**
     * Geometry is stored as permille, so 0.25 becomes 250. Brushes are stored as their toString
     * text, which fromTextStroke reads back through BrushParser.
     */
    fun toTextStroke(): TextStroke {
        return TextStroke(
            toPermille(x),
            toPermille(y),
            toPermille(strokeWidth),
            stroke.toString(),
            foreground.toString()
        )
    }

    companion object {
        fun fromTextStroke(textStroke: TextStroke): TextLayer {
            return TextLayer(
                fromPermille(textStroke.offsetX),
                fromPermille(textStroke.offsetY),
                fromPermille(textStroke.strokeWidth),
                BrushParser.parse(textStroke.stroke),
                BrushParser.parse(textStroke.foreground)
            )
        }
    }
}
