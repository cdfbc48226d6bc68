/*
 * Prepares OkHttp client builders whose TLS setup depends on PackageInfoHolder.debug. Debug builds
 * get an SSLContext whose trust manager hands every check to the platform's default
 * X509TrustManager. Other builds use the JVM's default SSLContext and also pass the default trust
 * manager when one can be obtained. A NoSuchAlgorithmException leaves the builder without a socket
 * factory, so OkHttp uses its own defaults.
 */
package com.daldario.zongzi.network

import com.daldario.zongzi.util.PackageInfoHolder
import com.daldario.zongzi.util.report
import timber.log.Timber
import okhttp3.OkHttpClient
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SslConfig {
    /**
     * action runs on the builder after the TLS setup and before build, so anything it adds, such
     * as ApiClient's interceptor, sits on top of that setup.
     */
    fun buildClient(action: (OkHttpClient.Builder) -> Unit): OkHttpClient {
        return createDefaultBuilder().apply(action).build()
    }

    @JvmStatic
    fun createDefaultBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        try {
            val sslContext: SSLContext
            var trustManager: X509TrustManager? = null
            if (PackageInfoHolder.debug) {
                // Debug builds validate certificates as the platform's default trust manager does
                val platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
                // Initialised with no key managers, the delegating trust manager and a fresh
                // SecureRandom.
                sslContext = SSLContext.getInstance("SSL")
                sslContext.init(
                    null, arrayOf<TrustManager>(object : X509TrustManager {
                        override fun checkClientTrusted(
                            chain: Array<X509Certificate>,
                            authType: String
                        ) {
                            platformTrust.checkClientTrusted(chain, authType)
                        }

                        override fun checkServerTrusted(
                            chain: Array<X509Certificate>,
                            authType: String
                        ) {
                            platformTrust.checkServerTrusted(chain, authType)
                        }

                        override fun getAcceptedIssuers(): Array<X509Certificate> {
                            return platformTrust.acceptedIssuers
                        }
                    }), SecureRandom()
                )
                // The one-argument overload passes no trust manager. This branch returns early, so
                // the logging and the overload choice below apply only to non-debug builds.
                builder.sslSocketFactory(sslContext.socketFactory)
                return builder
            } else {
                // Throws NoSuchAlgorithmException if no default context exists; the outer catch
                // handles it before the builder is touched.
                sslContext = SSLContext.getDefault()
                try {
                    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    factory.init(null as KeyStore?)
                    // as? yields null when the first entry is not an X509TrustManager. Any
                    // exception here, such as an empty trustManagers array, is caught and also
                    // leaves it null.
                    trustManager = factory.trustManagers[0] as? X509TrustManager
                } catch (ex: Exception) {
                    Timber.e(ex)
                    ex.report()
                }

            }
            Timber.d("Api : trust manager is $trustManager")
            // Null means lookup failed or the cast did not match, so only the socket factory is
            // set; otherwise the trust manager is passed along with it.
            if (null == trustManager) {
                builder.sslSocketFactory(sslContext.socketFactory)
            } else {
                builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            }

        } catch (e: NoSuchAlgorithmException) {
            Timber.e(e)
            e.report()
        }
        // Returned with the TLS settings applied, or unchanged if the algorithm lookup failed.
        return builder
    }
}
