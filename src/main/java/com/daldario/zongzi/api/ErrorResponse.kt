package com.daldario.zongzi.api

import com.google.gson.annotations.SerializedName

/**
 * An error body of the API as api.ServiceException reads it.
 */
class ErrorResponse {
    @SerializedName("message")
    var message: String? = null

    @SerializedName("action")
    var action: String? = null
}
