/*
 * Holds one configuration flag that Gson maps from the dotted dictation key.
 */
package com.daldario.zongzi.data.model

import com.google.gson.annotations.SerializedName

data class Configs(
    @SerializedName("app.dictation.enable")
    var dictationEnabled: Boolean = false
)
