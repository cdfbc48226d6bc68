/*
 * Request body for creating an anonymous token; Gson also writes the fixed source field.
 */
package com.daldario.zongzi.api.req

import com.google.gson.annotations.SerializedName

data class AnonymousUserSignature(
    @SerializedName("data")
    val data: String,
    @SerializedName("timestamp")
    val timestamp: String
) {
    @SerializedName("source")
    val source: String = "Chimaki"
}
