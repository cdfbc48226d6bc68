/*
 * IOException that carries the parsed ServiceError of a failed response. Its userMessage reads
 * through to that error and stays null until setServiceError is given a non-null value.
 */
package com.daldario.zongzi.network

import com.google.gson.JsonElement
import java.io.IOException

class ServiceException @JvmOverloads constructor(message: String? = null) : IOException(message) {
    val userMessage: String?
        get() = serviceError?.userMessage

    private var serviceError: ServiceError? = null

    fun setStatusCode(statusCode: Int) = Unit

    fun setBody(body: JsonElement?) = Unit

    fun setServiceError(serviceError: ServiceError?) {
        this.serviceError = serviceError
    }
}
