/*
 * Adds device, locale, app and user identity headers to every outgoing request. Build strings are
 * encoded once per interceptor instance. Locale, tokens, screen metrics and time zone are read
 * again on each request, so changes show up on the next call.
 */
package com.daldario.calvirel.core.api

import android.content.res.Resources
import android.os.Build
import app.calvirel.CalvirelConfig
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    /**
     * These are URL-encoded so that spaces and non-ASCII build values become legal header text,
     * for example "Pixel 7" becomes "Pixel+7".
     */
    private val device = urlEncode("${Build.BRAND} ${Build.MODEL} ${Build.PRODUCT}")
    private val brand = urlEncode(Build.BRAND)
    private val model = urlEncode(Build.MODEL)
    private val product = urlEncode(Build.PRODUCT)
    private val appResources: Resources get() = CalvirelConfig.application.resources

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // Configuration.locales exists only from API 24, so older releases read the single
        // deprecated locale field.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appResources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            appResources.configuration.locale
        }
        val sessionId = CalvirelConfig.sessionId
        // When a session id is present, it replaces whatever User-Agent the caller or OkHttp would
        // send.
        sessionId?.let {
            builder.removeHeader("User-Agent")
            builder.header("User-Agent", sessionId)
        }
        val metrics = appResources.displayMetrics
        val screenSize = "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.density}"
        val token = CalvirelConfig.userToken
        token?.let {
            builder.header("Authorization", token)
        }
        builder.header("X-Butter-Version", CalvirelConfig.versionName)
        builder.header("X-Butter-Language", locale.language)
        builder.header("X-Butter-Region", locale.country)
        builder.header("X-Butter-OS", "Android ${Build.VERSION.RELEASE}")
        builder.header("X-Butter-Device", device)
        builder.header("X-Butter-Brand", brand)
        builder.header("X-Butter-Model", model)
        builder.header("X-Butter-Product", product)
        CalvirelConfig.sessionToken?.let {
            builder.header("X-Butter-Channel", it)
        }
        builder.header("X-Butter-Application-ID", CalvirelConfig.applicationId)
        val tz = SimpleDateFormat("ZZZZ", Locale.getDefault())
        // Formats the instant 0 with the ZZZZ pattern in the default time zone, which gives a
        // value such as "GMT+01:00".
        builder.header("X-Butter-Time-Zone", tz.format(0))
        builder.header("X-Butter-Resolution", screenSize)
        if (CalvirelConfig.isDebugEnabled) {
            builder.header("X-Butter-Debug-Token", "DEBUG_TOKEN_PLACEHOLDER")
        }
        return chain.proceed(builder.build())
    }

    private fun urlEncode(text: String) = URLEncoder.encode(text, "utf-8")
}
