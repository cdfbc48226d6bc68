/*
 * Wires the tracking SDK to the app at startup: init hands EventTracker the application, an API
 * host, the debug flag and three provider objects that the SDK calls back for common parameters,
 * account tokens and client details. The providers hold no state and read from AccountManager,
 * WebSettings and ChannelInfo on each call, so init must run before anything is tracked.
 */
package com.daldario.zongzi.analytics

import android.app.Application
import android.webkit.WebSettings
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.account.AccountManager
import com.daldario.zongzi.channel.ChannelInfo
import com.daldario.zongzi.util.PackageInfoHolder
import tracking.sdk.core.api.config.AccountProvider
import tracking.sdk.core.api.config.ClientInfoProvider
import tracking.sdk.core.event.EventTracker
import tracking.sdk.core.event.params.CommonParamsProvider

object AnalyticsInitializer {

    fun init(application: Application) {
        // The host comes from the zongzi.api.host system property and falls back to the built-in
        // default when that property is unset.
        EventTracker.initialize(application, System.getProperty("zongzi.api.host") ?: "https://api.example", PackageInfoHolder.debug, EmptyParamsProvider(), AccountInfoProvider(), DeviceInfoProvider())
    }

    class EmptyParamsProvider : CommonParamsProvider {
        override fun getCommonParams(): Map<String, String> {
            return mapOf()
        }
    }

    class AccountInfoProvider : AccountProvider {
        override fun getAuthorization(): String? {
            return AccountManager.getAuthorization()
        }

        override fun getRefreshToken(): String? {
            return AccountManager.getRefreshToken()
        }

        override fun getAccessToken(): String? {
            return AccountManager.getAccessToken()
        }
    }

    class DeviceInfoProvider : ClientInfoProvider {
        override fun getUserAgent(): String {
            return WebSettings.getDefaultUserAgent(ZongziApplication.instance)
        }

        override fun getChannel(): String {
            return ChannelInfo.getChannel()
        }
    }
}
