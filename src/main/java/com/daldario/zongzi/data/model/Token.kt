/*
 * Gson-mapped data class holding four mutable strings read from the JSON keys identification,
 * status, token and uid.
 */
package com.daldario.zongzi.data.model

import com.google.gson.annotations.SerializedName

data class Token(
        @SerializedName("identification")
        var identification: String,
        @SerializedName("status")
        var status: String,
        @SerializedName("token")
        var token: String,
        @SerializedName("uid")
        var uid: String
)
