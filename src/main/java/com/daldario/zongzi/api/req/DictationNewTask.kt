/*
 * Request body for a new dictation task; Gson writes the three values under these JSON keys.
 */
package com.daldario.zongzi.api.req

import com.google.gson.annotations.SerializedName

data class DictationNewTask(
    @SerializedName("key")
    val key: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("duration")
    val duration: Long
)
