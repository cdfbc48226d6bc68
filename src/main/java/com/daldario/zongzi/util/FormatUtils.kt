/*
 * Formats a colour int as #AARRGGBB, so -1 gives #FFFFFFFF, and clamps a Long into a range.
 */
package com.daldario.zongzi.util

fun Int.toHexColor(): String = String.format("#%08X", toLong() and 0xFFFFFFFFL)

fun clamp(value: Long, min: Long, max: Long) = Math.min(Math.max(min, value), max)
