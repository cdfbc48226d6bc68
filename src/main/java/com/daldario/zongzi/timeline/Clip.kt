/*
 * Places one text element on a timeline track, with a track index and a trim window. The fixed
 * serialized names keep the JSON keys used for Timeline's stored clips. Its start time is trimIn.
 */
package com.daldario.zongzi.timeline

import com.daldario.zongzi.clip.TimeSource
import com.daldario.zongzi.entity.element.TextElement
import com.google.gson.annotations.SerializedName

class Clip (
    @SerializedName("trackIndex")
    var trackIndex: Int,
    @SerializedName("trimIn")
    var trimIn: Long,
    @SerializedName("trimOut")
    var trimOut: Long,
    @SerializedName("element")
    val element: TextElement
) : TimeSource {
    override fun start(): Long {
        return trimIn
    }
}
