/*
 * Checks wrapLines, which breaks lines at a width where a wide character counts as two columns,
 * and getCharSize, which picks that width from a (width, height) pair.
 */
package com.daldario.zongzi.bubble.label

import org.junit.Assert.assertEquals
import org.junit.Test

class TextLayoutTest {
    @Test
    fun `lines wrap at the width, a wide character counting two`() {
        // "abc" takes 3 columns; adding 中 would make 5, which is past 4, so it moves to a new
        // line.
        assertEquals("abc\n中", "abc中".wrapLines(4))
        assertEquals("abcd\nef", "abcdef".wrapLines(4))
        assertEquals("Hello", "Hello".wrapLines(40))
        assertEquals("ab\n\ncd", "ab\n\ncd".wrapLines(4))
    }

    @Test
    fun `the width follows the video's shape`() {
        assertEquals(40, (1280 to 720).getCharSize())
        assertEquals(40, (720 to 720).getCharSize())
        assertEquals(28, (720 to 1280).getCharSize())
    }
}
