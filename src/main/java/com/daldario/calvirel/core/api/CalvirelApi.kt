/*
 * Sends batches of event records to the events endpoint in encrypted form. sendCrumbs takes the
 * current millisecond timestamp and the user id and MD5-hashes them into a per-call key, signs
 * with that key, serializes the list with Gson and Blowfish-encrypts the JSON. It then passes the
 * timestamp, the signature and the body to postCrumbs, which forwards them to the Retrofit proxy.
 */
package com.daldario.calvirel.core.api

import android.util.Log
import app.calvirel.CalvirelConfig
import app.calvirel.crypto.BlowfishEncryptor
import app.calvirel.crypto.Md5Hasher
import com.daldario.calvirel.core.entity.CrumbEntity
import com.daldario.calvirel.core.gson.GsonFactory
import io.reactivex.Completable
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

object CalvirelApi : ICalvirelApi {
    private val gson = GsonFactory.create()
    /**
     * This is built when the object loads, which triggers ServiceFactory's Retrofit setup, so
     * CalvirelConfig.host must already be set.
     */
    private val service = ServiceFactory.createService(ICalvirelApi::class.java)

    fun sendCrumbs(crumbs: List<CrumbEntity>): Completable {
        val timestamp = System.currentTimeMillis().toString()
        val encryptKey = Md5Hasher.digestMd5("$timestamp${CalvirelConfig.userId ?: ""}")
        val sign = signPayload(encryptKey)
        val content = gson.toJson(crumbs)
        if (CalvirelConfig.isDebugEnabled) {
            Log.i(tag, "post event originText = $content")
        }
        val body =
            RequestBody.create(MediaType.parse("text/plain"), BlowfishEncryptor.encrypt(content, encryptKey) ?: "")
        return postCrumbs(timestamp, sign, body)
    }

    private fun signPayload(content: ByteArray): String {
        return BlowfishEncryptor.encrypt(CalvirelConfig.hook?.get(), content) ?: ""
    }

    @POST("events")
    override fun postCrumbs(
        @Header("X-Butter-Timestamp") timestamp: String,
        @Header("X-Butter-Trace") trace: String,
        @Body crumbs: RequestBody
    ): Completable = service.postCrumbs(timestamp, trace, crumbs)

    private const val tag = "CalvirelApi"
}
