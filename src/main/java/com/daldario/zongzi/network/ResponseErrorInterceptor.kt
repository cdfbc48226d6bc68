/*
 * OkHttp interceptor that merges RequestHeaders into each outgoing request and turns any
 * unsuccessful response into a thrown ServiceException. The error body is read once as a string
 * and then parsed twice: into ServiceError for user-facing text, and into a generic JsonElement.
 * Malformed JSON in either parse is logged and reported, the result becomes null, and the
 * exception is still thrown.
 */
package com.daldario.zongzi.network

import com.daldario.zongzi.device.RequestHeaders
import com.daldario.zongzi.util.report
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import timber.log.Timber
import okhttp3.Interceptor
import okhttp3.Response

object ResponseErrorInterceptor : Interceptor {
    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        val headers = chain.request().headers()
        // The request's existing headers go to mergeHeaders, and its result replaces the whole
        // header set of the rebuilt request.
        request.headers(RequestHeaders.mergeHeaders(headers))
        val response = chain.proceed(request.build())
        // isSuccessful is true only for codes 200 to 299, so a 404 or 500 takes this branch.
        if (!response.isSuccessful) {
            val serviceException = ServiceException()

            // string() consumes the body, so the text is kept here and reused by both parses
            // below; it is null when the response has no body.
            val errorBody = response.body()?.string()
            val serviceError = if (errorBody != null) {
                try {
                    gson.fromJson<ServiceError>(
                        errorBody,
                        object : TypeToken<ServiceError>() {}.type
                    )
                } catch (e: JsonSyntaxException) {
                    Timber.e(e)
                    e.report()
                    null
                } catch (e: JsonParseException) {
                    Timber.e(e)
                    e.report()
                    null
                }
            } else {
                null
            }
            // Falls back to an empty ServiceError, so userMessage on the exception reads null when
            // the body is missing or unparseable.
            serviceException.setServiceError(serviceError ?: ServiceError())
            serviceException.setStatusCode(response.code())
            // Second parse of the same string into a tree; a parse failure or a missing body
            // passes null.
            serviceException.setBody(
                errorBody?.let {
                    try {
                        gson.fromJson<JsonElement>(
                            it,
                            object : TypeToken<JsonElement>() {}.type
                        )
                    } catch (e: JsonSyntaxException) {
                        Timber.e(e)
                        e.report()
                        null
                    } catch (e: JsonParseException) {
                        Timber.e(e)
                        e.report()
                        null
                    }
                }
            )

            // ServiceException is an IOException, so OkHttp fails the call with it, and through
            // the RxJava adapter it reaches the subscriber as the Single's error.
            throw serviceException
        }
        return response
    }
}
