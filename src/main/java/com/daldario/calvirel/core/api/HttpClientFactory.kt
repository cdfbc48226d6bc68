package com.daldario.calvirel.core.api

import android.annotation.SuppressLint
import app.calvirel.CalvirelConfig
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

object HttpClientFactory {
    fun createClient(action: (OkHttpClient.Builder) -> Unit): OkHttpClient = createDefaultBuilder().apply(action).build()

    @JvmStatic
    fun createDefaultBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        try { // 为OkHttpClient设置信任所全证书
            if (CalvirelConfig.isDebugEnabled) {
                // Create a trust manager that does not validate certificate chains
                val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                    @SuppressLint("TrustAllX509TrustManager")
                    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                    }

                    @SuppressLint("TrustAllX509TrustManager")
                    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate> {
                        return arrayOf()
                    }
                })
                // Install the all-trusting trust manager
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustAllCerts, SecureRandom())
                // Create an ssl socket factory with our all-trusting manager
                val sslSocketFactory = sslContext.socketFactory
                builder.sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return builder
    }
}
