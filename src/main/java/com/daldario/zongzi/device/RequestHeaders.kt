/*
 * Builds the HTTP headers sent with requests from device, locale, account and session state.
 * generateHeaders assembles a fresh map on every call, reading authorization, session id and
 * timestamp at that moment. mergeHeaders layers caller-supplied headers over that map, and device
 * strings are read once, lazily, and URL-encoded.
 */
package com.daldario.zongzi.device

import android.os.Build
import android.webkit.WebSettings
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.account.AccountManager
import com.daldario.zongzi.channel.ChannelInfo
import com.daldario.zongzi.util.PackageInfoHolder
import okhttp3.Headers
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

object RequestHeaders {
    /**
     * Read when the object is first accessed, so ZongziApplication.instance must already be set by
     * then.
     */
    private val applicationResources = ZongziApplication.instance.resources
    /**
     * URL-encoding keeps header values ASCII and turns spaces into '+', so device comes out as
     * Brand+Model+Product.
     */
    val brand: String by lazy { URLEncoder.encode(Build.BRAND, "utf-8") }
    val model: String by lazy { URLEncoder.encode(Build.MODEL, "utf-8") }
    val product: String by lazy { URLEncoder.encode(Build.PRODUCT, "utf-8") }
    val device: String by lazy { URLEncoder.encode(Build.BRAND + " " + Build.MODEL + " " + Build.PRODUCT, "utf-8") }

    //同名的header以overrideHeaders為準
    fun mergeHeaders(overrideHeaders: Headers): Headers {
        // Every value of an overridden name is removed first and then all of overrideHeaders is
        // added, so a name given twice there keeps both values.
        val headers = Headers.of(generateHeaders()).newBuilder()
        overrideHeaders.names().forEach {
            headers.removeAll(it)
        }
        headers.addAll(overrideHeaders)
        return headers.build()
    }

    fun generateHeaders(): Map<String, String> {
        // Entries with a null value are dropped; here that is debugToken outside debug builds, so
        // that header is sent only when PackageInfoHolder.debug is true.
        return mapOf(
            "Authorization" to authToken,
            "X-Butter-Version" to appVersion,
            "User-Agent" to WebSettings.getDefaultUserAgent(ZongziApplication.instance),
            "X-Butter-Language" to locale.language,
            "X-Butter-Region" to locale.country,
            "X-Butter-OS" to "Android ${Build.VERSION.RELEASE}",
            "X-Butter-Device" to device,
            "X-Butter-Brand" to brand,
            "X-Butter-Model" to model,
            "X-Butter-Product" to product,
            "X-Butter-Application-ID" to applicationId,
            "X-Butter-Channel" to ChannelInfo.getChannel(),
            "X-Butter-Time-Zone" to timeZone,
            "X-Butter-Session-Id" to sessionId,
            "X-Butter-Resolution" to resolution,
            "X-Butter-Debug-Token" to debugToken,
            "X-Butter-Timestamp" to System.currentTimeMillis().toString()
        ).mapNotNull { if (it.value == null) null else it.key to it.value!! }
            .toMap()
    }

    val authToken: String
        get() = AccountManager.getAuthorization()

    val appVersion: String
        get() = "1.0.2"

    val applicationId: String
        get() = "com.daldario.zongzi"

    val debugToken: String?
        get() = if (PackageInfoHolder.debug) {
            "haruna"
        } else {
            null
        }

    val locale: Locale
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            applicationResources.configuration.locales[0]
        } else {
            applicationResources.configuration.locale
        }

    /**
     * Formats instant 0 in the default zone, so the value is that zone's offset at that instant,
     * such as GMT+08:00.
     */
    val timeZone: String
        get() = SimpleDateFormat("ZZZZ", Locale.getDefault()).format(0)

    /**
     * Empty until SessionManager.refreshSessionId is first called.
     */
    val sessionId: String
        get() = SessionManager.sessionId

    val resolution: String
        get() {
            val displayMetrics = applicationResources.displayMetrics
            return "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}@${displayMetrics.density}"
        }
}
