/*
 * Gson model of one timed sentence and its word segments. It implements TimedText so combine can
 * merge it, and duration is recomputed from begin and end on each read.
 */
package com.daldario.zongzi.data.model

import com.google.gson.annotations.SerializedName

class Sentence : TimedText {
    @SerializedName("begin")
    override var begin: Long = 0

    @SerializedName("end")
    override var end: Long = 0

    @SerializedName("content")
    override var content: String = ""

    @SerializedName("words")
    val words: List<TextSegment> = emptyList()

    val duration: Long
        get() = end - begin

}
