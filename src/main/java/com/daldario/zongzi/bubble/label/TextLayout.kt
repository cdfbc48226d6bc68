/*
 * Estimates line lengths and wraps strings for bubble text by counting display width.
 */
package com.daldario.zongzi.bubble.label

import com.daldario.zongzi.media.AspectRatio

/**
 * Chooses a characters-per-line limit from the aspect ratio closest to the given width and height.
 */
fun Pair<Int, Int>.getCharSize() = when (AspectRatio.closest(first, second)) {
  AspectRatio._16_9, AspectRatio._1_1 -> 40
  AspectRatio._9_16 -> 28
}

// Wraps each line so that its width stays within the limit; ASCII characters count as 1, others as 2.
@OptIn(ExperimentalStdlibApi::class)
fun String.wrapLines(width: Int) = buildString {
  this@wrapLines.lines().map { line ->
    if (line == "") {
      return@map System.lineSeparator()
    }

    var count = 0

    buildString {
      val charArray = line.toCharArray()
      var pos = 0
      while (pos < charArray.size) {
        // A code point above Char.MAX_VALUE occupies a surrogate pair, so pos advances by two
        // chars.
        val c = Character.codePointAt(charArray, pos)
        if (c <= Char.MAX_VALUE.code) {
          pos++
        } else {
          pos += 2
        }
        count += if (c <= 0x7F) {
          1
        } else {
          2
        }

        // Looks ahead one character so the break comes before the character that would go over the
        // limit. With width 4, "abcde" becomes "abcd", then "e".
        val nextCount = if (pos < charArray.size) {
          val next = Character.codePointAt(charArray, pos)
          if (next <= 0x7F) {
            count + 1
          } else {
            count + 2
          }
        } else {
          count
        }

        append(Character.toChars(c))
        if (nextCount > width || pos == charArray.size) {
          appendLine()
          count = 0
        }
      }
    }
  }.forEach {
    append(it)
  }
}.run {
  // Drops the last character, the newline that ends the final line.
  substring(0, length - 1)
}
