/*
 * Event record serialized by Gson for CalvirelApi batches. The SerializedName keys fix the JSON
 * names, and @Keep protects the class from shrinking. Every property is open except
 * sequenceNumber.
 */
package com.daldario.calvirel.core.entity

import androidx.annotation.Keep
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

@Keep
open class CrumbEntity : Transformable<JsonElement, JsonElement> {
    @SerializedName("uid") open var uid: String? = null
    @SerializedName("eventName") open var eventName: String? = null
    @SerializedName("eventTime") open var eventTime: Long = 0
    @SerializedName("sequenceNumber") var sequenceNumber: Long = 0
    @SerializedName("sessionId") open var sessionId: String? = null
    @SerializedName("payload") open var payload: JsonElement? = null
    @SerializedName("extra") open var extra: JsonElement? = null
}
