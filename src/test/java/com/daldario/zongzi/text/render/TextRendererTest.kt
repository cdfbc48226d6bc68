/*
 * Draws text through TextRenderer onto a Canvas subclass that records each char-array drawText
 * call's string with its paint's shadow radius and counts float drawRect calls. It then checks
 * shadow sizing, highlight boxes and surrogate-pair text. The draw helper configures the renderer
 * in a fixed order: defaults, then the caller's setup, then setText, then measure. That way the
 * setup's shadow and highlight values are in place before the first measure.
 */
package com.daldario.zongzi.text.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.daldario.zongzi.font.brush.InvalidBrush
import com.daldario.zongzi.font.brush.SolidBrush
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextRendererTest {
    /** The texts drawn, each with the shadow radius of its paint, and the number of boxes. */
    private class Drawn(val renderer: TextRenderer, val texts: List<Pair<String, Float>>, val boxes: Int)

    private fun draw(text: String, setup: TextRenderer.() -> Unit): Drawn {
        /**
         * Alignment and size are set before setup so that a test can override them. measure runs
         * last, after setText, because the shadow radius checked below is expected to come from
         * textHeight on that first measure.
         */
        val renderer = TextRenderer().apply { alignment = TextRenderer.Alignment.NORMAL; textSize = 40f; setup(); setText(text); measure() }
        val texts = mutableListOf<Pair<String, Float>>()
        var boxes = 0
        /**
         * Only the char-array drawText overload and the float drawRect are overridden, so draws
         * made through any other overload are neither recorded nor counted.
         */
        renderer.draw(object : Canvas() {
            override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) {
                texts += String(text, index, count) to paint.shadowLayerRadius
            }

            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                boxes++
            }
        }, listOf(TextLayer(0f, 0f, 0f, InvalidBrush, SolidBrush(Color.WHITE, null))))
        return Drawn(renderer, texts, boxes)
    }

    @Test
    fun `the shadow is sized on the first measure, a highlight shows without one, and an emoji is drawn whole`() {
        val shadowed = draw("a") { shadowColor = Color.BLACK; shadowRadius = 0.1f }
        // The shadow radius is a fraction of the text height: with 0.1, the first drawn paint's
        // shadow radius must equal 0.1 × textHeight, within 0.01.
        assertEquals(0.1f * shadowed.renderer.textHeight, shadowed.texts.first().second, 0.01f)

        val highlighted = draw("a") { highlightColor = Color.RED }
        // A red highlight with no shadow colour set must produce exactly one rectangle, and the
        // text must still be drawn once.
        assertEquals(1 to listOf("a"), highlighted.boxes to highlighted.texts.map { it.first })

        // The surrogate pair must reach drawText in one call, not split into its two halves.
        assertEquals(listOf("\uD83D\uDE00"), draw("\uD83D\uDE00") {}.texts.map { it.first })
    }
}
