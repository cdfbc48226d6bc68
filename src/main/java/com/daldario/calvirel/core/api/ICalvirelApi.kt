/*
 * Retrofit endpoint that POSTs an event body to "events" with timestamp and trace headers.
 */
package com.daldario.calvirel.core.api

import io.reactivex.Completable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ICalvirelApi {
    @POST("events")
    fun postCrumbs(
        @Header("X-Butter-Timestamp") timestamp: String,
        @Header("X-Butter-Trace") trace: String,
        @Body crumbs: RequestBody
    ): Completable
}
