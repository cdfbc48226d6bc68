/*
 * Gson model of a sentence set with its id, key, serial number and status. Public properties have
 * private setters, so only deserialization fills them, and toString renders the sentence list as
 * JSON through GsonProvider.
 */
package com.daldario.zongzi.data.model

import com.daldario.zongzi.gson.GsonProvider
import com.google.gson.annotations.SerializedName

class SentenceSet {

    @SerializedName("id")
    var id = ""
        private set

    @SerializedName("key")
    private val key = ""

    @SerializedName("sentence")
    var sentences: List<Sentence> = emptyList()
        private set

    @SerializedName("sn")
    private val serialNumber = ""

    @SerializedName("status")
    var status: String? = ""
        private set

    override fun toString(): String {
        return "id : $id, key : $key, sentences : ${GsonProvider.createGson().toJson(sentences)}, serializedNumber : $serialNumber, status : $status"
    }

    companion object
}
