/*
 * Lays out and draws multi-line text on an Android Canvas one code point at a time. Callers set
 * the style properties and call setText, then measure, which prepares the paints, caches
 * per-character widths, line widths and an empty path cache, and computes textWidth and
 * textHeight. Draw reads those caches, so measure has to run after any change and before draw.
 * Draw paints highlight boxes and shadows first, then each TextLayer in list order, each with an
 * optional outline under a solid or gradient fill. Padding, shadow, layer offsets and stroke width
 * are multiples of the line height.
 */
package com.daldario.zongzi.text.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint

import com.daldario.zongzi.font.brush.GradientBrush
import com.daldario.zongzi.font.brush.SolidBrush

import kotlin.math.max

internal class TextRenderer {
    /**
     * NORMAL and JUSTIFY start every line at x = 0, OPPOSITE aligns line ends with textWidth,
     * CENTER splits the leftover space, and JUSTIFY widens the gaps so the last character ends at
     * textWidth.
     */
    enum class Alignment {
        NORMAL,
        OPPOSITE,
        CENTER,
        JUSTIFY
    }

    /**
     * Width given to code points above U+FFFF; measure sets it to the ascent height.
     */
    private var missingCharWidth = 0f
    /**
     * Per line, the sum of character widths plus letter spacing between neighbours; read for
     * alignment offsets and textWidth.
     */
    private lateinit var netLineWidthCache: FloatArray
    var textWidth = 0f
        private set
    var textHeight = 0f
        private set
    private var ideographWidth = 0f
    private var lineHeight = 0f
    private var baseline = 0f
    private var descent = 0f
    /**
     * One FloatArray per paragraph line, one width per code point, indexed like Paragraph.lines.
     */
    private lateinit var charWidthCache: List<FloatArray>
    private lateinit var paragraph: Paragraph

    lateinit var alignment: Alignment
    var textSize: Float = 0f
    /**
     * Padding values are in line-height units and affect size and drawing only when highlightColor
     * is not transparent.
     */
    var paddingLeft: Float = 0f
    var paddingRight: Float = 0f
    var paddingTop: Float = 0f
    var paddingBottom: Float = 0f
    /**
     * Baselines are lineHeight * lineSpacing apart, so 1.0 stacks lines with no extra space.
     */
    var lineSpacing: Float = 0f
    /**
     * Fraction of the ideograph width added between adjacent characters.
     */
    var letterSpacing: Float = 0f
    var shadowColor: Int = Color.TRANSPARENT
    var shadowDx: Float = 0f
    var shadowDy: Float = 0f
    var shadowRadius: Float = 0f
    var highlightColor: Int = Color.TRANSPARENT
    var typeface: Typeface? = null
    private val textPaint = TextPaint()
    private val strokePaint = Paint()
    private val shadowPaint = TextPaint()
    private val highlightPaint = Paint()


    fun setText(value: String) {
        paragraph = Paragraph(value)
    }

    /**
     * Reset first so a shader or color left by the previous draw does not carry over into
     * measurement or the next layer.
     */
    private fun preparePaints() {
        textPaint.reset()
        textPaint.shader = null
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = typeface
        textPaint.textSize = textSize
        // The shadow uses the same typeface and size as the text but never a shader. Its radius
        // and offsets are in line-height units, of this size.
        lineHeight = textPaint.fontMetrics.let { it.descent - it.ascent }
        shadowPaint.set(textPaint)
        shadowPaint.shader = null
        // Clearing keeps a transparent shadowColor from leaving an earlier shadow layer in place.
        // Example: shadowDx 0.1 with lineHeight 40 offsets the shadow 4 px.
        shadowPaint.clearShadowLayer()
        if (shadowColor != Color.TRANSPARENT) {
            shadowPaint.setShadowLayer(
                shadowRadius * lineHeight,
                shadowDx * lineHeight,
                shadowDy * lineHeight,
                shadowColor
            )
        }
    }

    /**
     * Returns whether highlight boxes should be drawn, loading the color into highlightPaint when
     * they should.
     */
    private fun prepareHighlight(): Boolean {
        if (highlightColor == Color.TRANSPARENT) {
            return false
        }
        highlightPaint.reset()
        highlightPaint.color = highlightColor
        return true
    }

    private fun measureCharWidths() {
        charWidthCache = Array(paragraph.lineCount) {
            FloatArray(paragraph.getLine(it).size)
        }.toList()
        for ((l, line) in paragraph.lines.withIndex()) {
            val widths = FloatArray(line.size)
            // Code points outside the BMP are measured as a placeholder and given a fixed width
            val lineString = line.map { if (it <= 0xffff) it.toChar() else 0xffff.toChar() }.toCharArray()
            textPaint.getTextWidths(lineString, 0, lineString.size, widths)
            for (i in line.indices) {
                // A literal U+FFFF in the text also gets missingCharWidth.
                charWidthCache[l][i] = if (lineString[i] == '\uFFFF') missingCharWidth else widths[i]
            }
        }
    }

    private fun computeLineWidths() {
        // Example: widths [10, 10, 10], ideographWidth 20, letterSpacing 0.1 gives 30 + 2 * 2 =
        // 34. An empty line gives 0.
        val widths = charWidthCache.map { it.sum() + (if (it.size > 0) it.size - 1 else 0) * ideographWidth * letterSpacing }
        netLineWidthCache = widths.toFloatArray()
    }

    fun measure() {
        preparePaints()

        // The width of one CJK ideograph is the unit for letterSpacing.
        FloatArray(1).apply {
            textPaint.getTextWidths("正", 0, 1, this)
            ideographWidth = this[0]
        }

        // lineHeight was set from these metrics by preparePaints.
        textPaint.fontMetrics.apply {
            baseline = -ascent
            this@TextRenderer.descent = descent
        }

        missingCharWidth = baseline
        measureCharWidths()
        computeLineWidths()
        // Rebuilt empty with one slot per code point, so paths from older text, size or typeface
        // are not reused.
        charPathCache = Array(paragraph.lineCount) {
            Array<Path?>(paragraph.getLine(it).size) { null }
        }
        // An empty array gives null, which falls back to 0.
        textWidth = netLineWidthCache.max() ?: 0f
        // Example: three lines, lineHeight 40, lineSpacing 1.5 gives 40 + 2 * 60 = 160.
        textHeight = lineHeight + (paragraph.lineCount - 1) * lineHeight * lineSpacing
        if (paragraph.lineCount > 0 && highlightColor != Color.TRANSPARENT) {
            // Example: textWidth 100, paddingLeft and paddingRight 0.25, lineHeight 40 gives a 120
            // px box, which then becomes textWidth.
            val highlightWidth = paddingLeft * lineHeight + textWidth + paddingRight * lineHeight
            val highlightHeight = textHeight + paddingTop * lineHeight + paddingBottom * lineHeight
            textWidth = max(textWidth, highlightWidth)
            textHeight = max(textHeight, highlightHeight)
        }
    }

    /**
     * Needs a prior measure; highlights and shadows go under every layer.
     */
    fun draw(canvas: Canvas, layers: List<TextLayer>) {
        drawHighlights(canvas)
        for (layer in layers) {
            drawLayer(canvas, layer)
        }
    }

    /**
     * Each line's box runs from the first character minus left padding to the end of the last
     * character plus right padding, and from ascent to descent plus vertical padding. Lines whose
     * widths sum to zero get no box.
     */
    private fun drawHighlights(canvas: Canvas) {
        // With no shadow color, only the highlight boxes are drawn.
        val hasShadow = shadowColor != Color.TRANSPARENT
        val needDrawHighlight = prepareHighlight()
        for (l in 0 until paragraph.lineCount) {
            var x = getLineOffsetX(l)
            val y = getLineY(l)
            val gap = getGapWidth(l)
            val line = paragraph.getLine(l)
            val width = charWidthCache[l].sum()
            // Uses the same gap as the glyph loop, so the box fits spaced or justified lines.
            val lastX = x + width + (charWidthCache[l].size - 1) * gap
            val top = y - baseline
            val bottom = y + descent
            if (needDrawHighlight && width>0f) {
                canvas.drawRect(x - paddingLeft * lineHeight, top - paddingTop * lineHeight,
                    lastX + paddingRight * lineHeight, bottom + paddingBottom * lineHeight, highlightPaint)
            }
            for ((i, c) in line.withIndex()) {
                val chars = Character.toChars(c)
                // Code points for which isSpecialChar returns true go to drawSpecialChar instead of
                // drawText.
                if (isSpecialChar(c)) {
                    drawSpecialChar(canvas, c, x, y)
                } else if (hasShadow) {
                    canvas.save()
                    // Glyphs and cached paths are built at (0, 0), so the canvas is moved to the
                    // character's baseline origin.
                    canvas.translate(x, y)
                    canvas.drawText(chars, 0, chars.size, 0f, 0f, shadowPaint)
                    canvas.restore()
                }
                // Same stepping as drawLayer, so shadows sit under the layer glyphs.
                x += charWidthCache[l][i] + gap
            }
        }
    }

    private fun drawLayer(canvas: Canvas, layer: TextLayer) {
        canvas.save()
        // Layer offset in line-height units; every line and character of this layer moves
        // together.
        canvas.translate(layer.x * lineHeight, layer.y * lineHeight)
        val hasStroke = prepareStroke(layer)
        for (l in 0 until paragraph.lineCount) {
            var x = getLineOffsetX(l)
            val y = getLineY(l)
            val gap = getGapWidth(l)
            val line = paragraph.getLine(l)
            for ((i, c) in line.withIndex()) {
                val chars = Character.toChars(c)
                if (isSpecialChar(c)) {
                    drawSpecialChar(canvas, c, x, y)
                } else {
                    canvas.save()
                    canvas.translate(x, y)
                    if (hasStroke) {
                        // The outline goes under the fill, and its paint width is doubled in
                        // prepareStroke. The fill covers the inner half, so about strokeWidth *
                        // lineHeight shows outside the glyph.
                        canvas.drawPath(getCharPath(l, i, chars), strokePaint)
                    }
                    // For any other brush type, textPaint keeps the shader and color from the
                    // previous character.
                    when (val brush = layer.foreground) {
                        is GradientBrush -> applyGradient(brush, l, i)
                        is SolidBrush -> applySolidFill(brush)
                    }
                    canvas.drawText(chars, 0, chars.size, 0f, 0f, textPaint)
                    canvas.restore()
                }
                x += charWidthCache[l][i] + gap
            }
        }

        canvas.restore()
    }

    private fun drawSpecialChar(canvas: Canvas, c: Int, x: Float, y: Float) {

    }

    private fun getLineOffsetX(i: Int): Float {
        if (alignment == Alignment.NORMAL || alignment == Alignment.JUSTIFY) {
            return 0f
        }

        if (paragraph.getLine(i).isEmpty()) {
            return 0f
        }

        val lineWidth = netLineWidthCache[i]
        return when (alignment) {
            Alignment.OPPOSITE -> {
                (textWidth - lineWidth)
            }
            Alignment.CENTER -> {
                (textWidth - lineWidth) / 2
            }
            else -> {
                0f
            }
        }
    }

    private fun getLineY(i: Int): Float {
        return lineHeight * i + baseline + lineHeight * (lineSpacing - 1) * i
    }

    private fun getGapWidth(i: Int): Float {
        if (charWidthCache[i].isEmpty()) {
            return 0f
        }

        return if (alignment == Alignment.JUSTIFY) {
            // Example: textWidth 100, four characters summing to 70 give a gap of 10. A single
            // character gets 0.
            val restSpaceWidth = textWidth - charWidthCache[i].sum()
            if (charWidthCache[i].size > 1) restSpaceWidth / (charWidthCache[i].size - 1) else 0f
        } else {
            ideographWidth * letterSpacing
        }
    }

    /**
     * Filled on demand by getCharPath and emptied by each measure.
     */
    private lateinit var charPathCache: Array<Array<Path?>>

    private fun getCharPath(lineIndex: Int, charIndex: Int, chars: CharArray): Path {
        // The path is built in textPaint's current typeface and size, so a cached entry stays
        // valid only until the next measure.
        return charPathCache[lineIndex][charIndex] ?: Path().also {
            textPaint.getTextPath(chars, 0, chars.size, 0f, 0f, it)
            charPathCache[lineIndex][charIndex] = it
        }
    }

    private fun prepareStroke(layer: TextLayer): Boolean {
        // Only a SolidBrush stroke with positive width draws an outline; any other stroke brush
        // draws none.
        return when (val strokeBrush = layer.stroke) {
            is SolidBrush -> {
                val strokeColor = strokeBrush.color
                val strokeWidth = layer.strokeWidth * lineHeight
                if (strokeWidth <= 0f) {
                    return false
                }
                strokePaint.reset()
                strokePaint.style = Paint.Style.STROKE
                strokePaint.color = strokeColor
                strokePaint.strokeWidth = 2 * strokeWidth
                // Round joins keep the thick outline from spiking at sharp glyph corners.
                strokePaint.strokeJoin = Paint.Join.ROUND
                true
            }
            else -> {
                false
            }
        }
    }

    private fun applyGradient(brush: GradientBrush, lineIndex: Int, charIndex: Int) {
        val width = charWidthCache[lineIndex][charIndex]
        // Gradient x runs across the character's own width, so each glyph gets the full gradient.
        val startX = brush.startX * width
        val endX = brush.endX * width
        // Brush y of 0 maps to the descent line and 1 to the ascent line, relative to the baseline
        // origin. Example: lineHeight 40, baseline 30 gives 10 for 0 and -30 for 1.
        val startY = (1 - brush.startY) * lineHeight - baseline
        val endY = (1 - brush.endY) * lineHeight - baseline
        textPaint.shader = LinearGradient(
            startX, startY,
            endX, endY,
            brush.colors, brush.positions, Shader.TileMode.REPEAT
        )
    }

    private fun applySolidFill(brush: SolidBrush) {
        textPaint.shader = null
        textPaint.color = brush.color
    }

    private fun isSpecialChar(c: Int): Boolean {
        // True for control codes other than 0, 9, 10 and 13, for lone surrogates, for U+FFFE and
        // U+FFFF, and for values beyond U+10FFFF. Both draw loops skip drawText for these but
        // still advance by their width.
        return when {
            0 == c -> false                 // null
            9 == c -> false                 // character tabulation
            10 == c -> false                // new line (line feed)
            13 == c -> false                // new line (carriage return)
            32 > c -> true                  // other control characters
            55295 >= c -> false             // BMP below the surrogates
            57344 > c -> true               // utf16 surrogates
            65533 >= c -> false             // BMP up to U+FFFD
            65536 > c -> true               // U+FFFE and U+FFFF
            1114111 >= c -> false           // supplementary planes
            else -> true                    // beyond U+10FFFF
        }
    }

}
