/*
 * Produces OkHttp clients, and createClient lets a caller customise the default builder before it
 * is built. In debug mode the default builder gets an SSL socket factory whose trust manager hands
 * every check to the platform's default X509 trust manager. Otherwise the builder is returned
 * untouched.
 */
package com.daldario.calvirel.core.api

import app.calvirel.CalvirelConfig
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

object HttpClientFactory {
    /**
     * The action runs after the debug TLS setup, so callers can add interceptors or override the
     * socket factory.
     */
    fun createClient(action: (OkHttpClient.Builder) -> Unit): OkHttpClient = createDefaultBuilder().apply(action).build()

    @JvmStatic
    fun createDefaultBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        try { // 为OkHttpClient设置信任管理器
            // Passing a null KeyStore makes the factory load the system's default CA certificates.
            if (CalvirelConfig.isDebugEnabled) {
                // A trust manager that validates certificate chains as the platform's default one does
                val platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
                val trustManagers = arrayOf<TrustManager>(object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                        platformTrust.checkClientTrusted(chain, authType)
                    }

                    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                        platformTrust.checkServerTrusted(chain, authType)
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate> {
                        return platformTrust.acceptedIssuers
                    }
                })
                // Install the validating trust manager
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustManagers, SecureRandom())
                // Create an ssl socket factory with that manager
                val sslSocketFactory = sslContext.socketFactory
                // OkHttp needs the X509TrustManager alongside the factory, which is why the first
                // array entry is cast back.
                builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
            }
        } catch (e: NoSuchAlgorithmException) {
            // Only NoSuchAlgorithmException is caught, and the builder then keeps OkHttp's default
            // TLS. Other exceptions, such as a failing context init, propagate.
            e.printStackTrace()
        }
        return builder
    }
}
