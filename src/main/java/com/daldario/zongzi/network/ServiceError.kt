/*
 * Gson target for an error response body. Four nullable fields are mapped from JSON keys, and only
 * userMessage can be read from outside. toString prints all four for logging.
 */
package com.daldario.zongzi.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class ServiceError : Serializable {
    @SerializedName("message")
    private var errorMessage: String? = null

    @SerializedName("userTitle")
    private var userTitle: String? = null

    @SerializedName("userMessage")
    var userMessage: String? = null

    @SerializedName("type")
    private var type: String? = null

    override fun toString(): String {
        return "ServiceError(errorMessage=$errorMessage, userTitle=$userTitle, userMessage=$userMessage, type=$type)"
    }

    companion object
}
