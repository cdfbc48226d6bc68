/*
 * Gson-mapped text element that adds an id, the original style, rotation, a center point, font
 * size and text to the BaseStyle fields, and it can be cloned.
 */
package com.daldario.zongzi.entity.element

import com.google.gson.annotations.SerializedName

open class TextElement : BaseStyle(), Cloneable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("originalStyle")
    var originalStyle: String? = null

    @SerializedName("rotationAngle")
    var rotationAngle: Int = 0

    @SerializedName("centerX")
    var centerX: Int = 0

    @SerializedName("centerY")
    var centerY: Int = 0

    /**
     * Read through fromPermille, the default of 33_000 is 33.0.
     */
    @SerializedName("fontSize")
    var fontSize: Int = 33_000

    @SerializedName("text")
    var text: String = ""

    /**
     * Object.clone makes a shallow copy, so the copy shares the same workflow list object as the
     * original.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    // Intentionally does nothing with the given style.
    fun discardStyle(style: String?) {
    }
}
