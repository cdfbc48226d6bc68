/*
 * Common shape for anything with a begin time, end time and text.
 */
package com.daldario.zongzi.data.model

interface TimedText {
    val begin: Long
    val end: Long
    val content: String
}
