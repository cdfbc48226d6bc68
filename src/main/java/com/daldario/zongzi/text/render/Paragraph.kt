/*
 * Splits text into lines of Unicode code points, one IntArray entry per code point, so a character
 * outside the BMP takes one slot instead of two UTF-16 units.
 */
package com.daldario.zongzi.text.render

internal class Paragraph(private val source: String) {
    val lines = source.lines().map { line ->
        val lineChar = line.toCharArray()
        val code = ArrayList<Int>()
        var i = 0
        while (i < lineChar.size) {
            val codePoint = Character.codePointAt(lineChar, i)
            // A value above 0xFFFF came from a surrogate pair, so two chars are consumed.
            if (codePoint <= 0xffff) {
                i += 1
            } else {
                i += 2
            }
            code.add(codePoint)
        }
        code.toIntArray()
    }
    private val chars by lazy {
        lines.flatMap { it.toList() }.toIntArray()
    }
    private val charCount by lazy {
        lines.sumBy { it.size }
    }

    val lineCount: Int
        get() = lines.size

    fun getLine(i: Int): IntArray {
        return lines[i]
    }
}
