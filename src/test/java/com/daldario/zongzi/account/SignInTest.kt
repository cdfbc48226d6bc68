/*
 * Tests sign-in, feature configs and request headers through AccountManager, ConfigStore and
 * RequestHeaders, against a local ApiServer. That server listens on the port of the
 * zongzi.api.host property and records each request. await subscribes to a Single and idles the
 * main looper until the Single succeeds or fails, then returns the value or throws the error. Each
 * test starts the server and resets the stored account before it runs, so the first initialize()
 * call always signs in.
 */
package com.daldario.zongzi.account

import android.os.Looper
import com.daldario.zongzi.device.RequestHeaders
import com.daldario.zongzi.manager.ConfigStore
import com.daldario.zongzi.network.ServiceException
import com.daldario.zongzi.realm.RealmHolder
import com.daldario.zongzi.util.md5String
import io.reactivex.Single
import okhttp3.Headers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import java.net.URI

/** Sign-in and feature configs through the app's own classes, against the API stand-in (zongzi.api.host). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The port comes from the zongzi.api.host property, so the app's requests reach this server.
     */
    private val api = ApiServer(URI(System.getProperty("zongzi.api.host")).port).apply { log = false }

    @Before
    fun start() {
        // The server is started before the application is created.
        api.start()
        RuntimeEnvironment.getApplication()
        // AccountManager lives as long as the test JVM: forget an account an earlier test stored.
        RealmHolder.realm.executeTransaction { it.copyToRealmOrUpdate(Account()) }
    }

    @After
    fun stop() = api.stop()

    /**
     * result holds the success value or the error, whichever callback runs first.
     */
    private fun <T> await(single: Single<T>): T {
        var result: Any? = null
        single.subscribe({ result = it }, { result = it })
        // Robolectric's main looper runs only when idled, so the loop keeps idling until a
        // callback sets result.
        while (result == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Runs any work the callback posted before the result is returned.
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return (result as? Throwable)?.let { throw it } ?: result as T
    }

    @Test
    fun `signs in once, then every request carries the token`() {
        await(AccountManager.initialize())
        val signIn = api.requests.single { it.path == "/accounts/" }
        val body = signIn.body
        // The signature is computed again from the timestamp sent, as the md5 of "Bread:" plus
        // that timestamp.
        val timestamp = Regex("\"timestamp\":\"(\\d+)\"").find(body)!!.groupValues[1]
        assertTrue(body.contains("\"data\":\"${"Bread:$timestamp".md5String()}\""))
        assertTrue(signIn.headers.keys.any { it.equals("X-Butter-Application-ID", true) })
        val token = AccountManager.getAccessToken()
        assertTrue(token.isNotEmpty())

        await(ConfigStore.fetchConfigs())
        // The request after sign-in carries the token with the "Butter " prefix.
        assertEquals("Butter $token", api.requests.last().headers.entries.first { it.key.equals("Authorization", true) }.value)
        assertTrue(ConfigStore.isEnabled())

        // A second initialize reuses the stored token and sends no second sign-in.
        await(AccountManager.initialize())
        assertEquals(1, api.requests.count { it.path == "/accounts/" })
    }

    @Test
    fun `a refused sign-in becomes a ServiceException with the server's message`() {
        // The server refuses sign-in, and its message must come back as the exception's
        // userMessage.
        api.refuseSignIn = true
        val error = try {
            await(AccountManager.initialize()); null
        } catch (e: ServiceException) { e }
        assertEquals("Sign-in is refused", error!!.userMessage)
    }

    @Test
    fun `a request's own header wins over the generated one`() {
        // The request's own channel header replaces the generated one, while generated headers it
        // lacks, such as the version, are still added.
        val merged = RequestHeaders.mergeHeaders(Headers.of("X-Butter-Channel", "Mine"))
        assertEquals(listOf("Mine"), merged.values("X-Butter-Channel"))
        assertEquals(listOf("1.0.2"), merged.values("X-Butter-Version"))
    }
}
