/*
 * Immutable, Gson-mapped stroke layer made of x and y offsets, a stroke width, and stroke and
 * foreground strings. BaseStyle.workflow holds a list of these.
 */
package com.daldario.zongzi.entity.element

import com.google.gson.annotations.SerializedName

class TextStroke(
        @SerializedName("offsetX")
        val offsetX: Int,
        @SerializedName("offsetY")
        val offsetY: Int,
        @SerializedName("strokeWidth")
        val strokeWidth: Int,
        @SerializedName("stroke")
        val stroke: String,
        @SerializedName("foreground")
        val foreground: String
)
