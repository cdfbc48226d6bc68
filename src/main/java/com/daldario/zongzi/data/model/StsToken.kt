/*
 * Holds temporary credentials parsed by Gson: a key id, a secret, a security token and an
 * expiration number. Setters are private, so only deserialization fills these properties.
 */
package com.daldario.zongzi.data.model

import com.google.gson.annotations.SerializedName

class StsToken {

    @SerializedName("accessKeyId")
    var accessKeyId: String? = null
        private set

    @SerializedName("accessKeySecret")
    var accessKeySecret: String? = null
        private set

    @SerializedName("expiration")
    var expiration: Long = 0
        private set

    @SerializedName("securityToken")
    var securityToken: String? = null
        private set

    override fun toString(): String {
        return "StsToken(accessKeyId=$accessKeyId, accessKeySecret=$accessKeySecret, expirationSec=$expiration, securityToken=$securityToken)"
    }
}
