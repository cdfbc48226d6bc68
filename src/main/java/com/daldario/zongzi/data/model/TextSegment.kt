/*
 * Gson-mapped timed text segment whose begin and end can be set only inside the class, with isWord
 * true only when the serialized type equals "word".
 */
package com.daldario.zongzi.data.model

import com.google.gson.annotations.SerializedName

class TextSegment : TimedText {
    @SerializedName("begin")
    override var begin = 0L
        private set
    @SerializedName("end")
    override var end = 0L
        private set
    @SerializedName("content")
    override val content = ""
    @SerializedName("type")
    private val type = ""

    fun isWord() = type == "word"

    companion object
}
