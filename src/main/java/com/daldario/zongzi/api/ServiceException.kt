/*
 * An IOException carrying a code (default -1), a parsed error response and raw JSON; a dialog is
 * allowed only when the response action is "sync".
 */
package com.daldario.zongzi.api

import com.google.gson.JsonElement
import java.io.IOException

class ServiceException @JvmOverloads constructor(
        message: String? = null
) : IOException(message) {

    var code = -1
    var response: ErrorResponse? = null
    var json: JsonElement? = null

    val errorMessage: String?
        get() = response?.message

    @get:JvmName("canShowDialog")
    val canShowDialog: Boolean
        get() = response?.action == "sync"
}
