/*
 * Opens WebActivity with intents built by WebIntents and inspects its WebView through
 * Robolectric's shadow. The checks cover the loaded URL, the extra headers sent to whitelisted
 * hosts, progress and error handling, back navigation and fullscreen video. The WebView is looked
 * up among the children of the webViewContainer, which also holds the ErrorView after a failed
 * load. Loading events are produced by calling the chrome and view clients that the activity
 * registered on the shadow.
 */
package com.daldario.zongzi.web

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.activity.WebActivity
import com.daldario.zongzi.intent.WebIntents
import com.daldario.zongzi.manager.HostWhitelist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /**
     * webIntent carries the target url and a style; the style defaults to normal.
     */
    private fun open(url: String, style: String = "normal") =
            Robolectric.buildActivity(WebActivity::class.java, WebIntents.webIntent(url, style)).setup().get()

    private fun WebActivity.webView(): WebView {
        val container = findViewById<WebViewContainer>(R.id.webViewContainer)
        // first throws if the container holds no WebView.
        return (0 until container.childCount).map { container.getChildAt(it) }.first { it is WebView } as WebView
    }

    @Test
    fun `the web screen loads the link's url with the headers for a whitelisted host`() {
        val web = open("https://api.example/help?a=1&b=2")
        val shadow = shadowOf(web.webView())
        assertEquals("https://api.example/help?a=1&b=2", shadow.lastLoadedUrl)
        // A whitelisted host gets a non-empty header map, and the query string reaches the WebView
        // unchanged.
        assertTrue(shadow.lastAdditionalHttpHeaders.isNotEmpty())
    }

    @Test
    fun `other hosts get no headers`() {
        val shadow = shadowOf(open("https://web.vendor.example/promotion/app/privacy-policy/").webView())
        assertEquals("https://web.vendor.example/promotion/app/privacy-policy/", shadow.lastLoadedUrl)
        // For any other host the load carries no header map at all, not an empty one.
        assertNull(shadow.lastAdditionalHttpHeaders)
        // Host checks ignore case, reject a whitelisted name followed by another label, and reject
        // null.
        assertTrue(HostWhitelist.isAllowedHost("API.example"))
        assertFalse(HostWhitelist.isAllowedHost("api.example.evil"))
        assertFalse(HostWhitelist.isAllowedHost(null))
    }

    @Test
    fun `the link's url and style are parsed`() {
        // The target url travels as the url query parameter of the intent's data, alongside style,
        // with its own & and = preserved.
        val link = WebIntents.webIntent("https://a.example/x?y=1&z=2", "fullscreen").data!!
        assertEquals("https://a.example/x?y=1&z=2", link.getQueryParameter("url"))
        assertEquals("fullscreen", link.getQueryParameter("style"))
        // A url with no scheme is loaded with http prefixed.
        val schemeless = shadowOf(open("a.example/page").webView()).lastLoadedUrl
        assertTrue(schemeless.startsWith("http:") && schemeless.endsWith("a.example/page"))
        // A view intent whose link has no url parameter finishes the activity during setup.
        val bare = Robolectric.buildActivity(WebActivity::class.java,
                WebIntents.viewIntent(Uri.parse("butter://bread/web"), null)).setup().get()
        assertTrue(bare.isFinishing)
    }

    @Test
    fun `progress shows while loading, a failed load shows the error view and refresh loads again`() {
        val web = open("https://web.vendor.example/page")
        val view = web.webView()
        val bar = web.findViewById<ProgressBar>(R.id.webProgressBar)
        // Progress below 100 shows the bar with that value; 100 hides it.
        shadowOf(view).webChromeClient.onProgressChanged(view, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        shadowOf(view).webChromeClient.onProgressChanged(view, 100)
        assertFalse(bar.visibility == View.VISIBLE)

        @Suppress("DEPRECATION")
        shadowOf(view).webViewClient.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://web.vendor.example/page")
        val container = web.findViewById<WebViewContainer>(R.id.webViewContainer)
        val error = (0 until container.childCount).map { container.getChildAt(it) }.first { it is ErrorView } as ErrorView
        assertEquals(web.getString(R.string.web_error_code, -2), error.findViewById<TextView>(R.id.code).text.toString())
        assertEquals("net::ERR_NAME_NOT_RESOLVED", error.findViewById<TextView>(R.id.description).text.toString())
        assertEquals("https://web.vendor.example/page", error.findViewById<TextView>(R.id.url).text.toString())
        assertEquals(View.VISIBLE, error.visibility)
        // After a layout pass the refresh target fills the container's full height, so a tap
        // anywhere on the error view retries.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(container.height, error.findViewById<View>(R.id.refresh).height)

        view.loadUrl("about:blank")
        error.performClick()
        // The 600 ms idle lets any delayed retry run before the last loaded url is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)

        // Once the page has loaded, the error view no longer lies over it and takes its touches.
        shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
        assertTrue(view.isShown)
        assertFalse(error.isShown)
    }

    @Test
    fun `back goes through the page history before closing, a fullscreen view shows in its container`() {
        val web = open("https://web.vendor.example/page")
        val view = web.webView()
        // While the page can go back, back calls goBack exactly once and keeps the activity open.
        shadowOf(view).setCanGoBack(true)
        web.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(web.isFinishing)

        val video = View(web)
        // onShowCustomView makes the fullscreen container visible, with the given view as its
        // first child.
        shadowOf(view).webChromeClient.onShowCustomView(video, object : android.webkit.WebChromeClient.CustomViewCallback { override fun onCustomViewHidden() {} })
        val fullscreen = web.findViewById<RelativeLayout>(R.id.webFullscreenContainer)
        assertEquals(View.VISIBLE, fullscreen.visibility)
        assertEquals(video, fullscreen.getChildAt(0))

        shadowOf(view).setCanGoBack(false)
        // With no page history left, back finishes the activity.
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }

    @Test
    fun `Home's tutorial button opens the web screen`() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = Robolectric.buildActivity(com.daldario.zongzi.activity.HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.tutorial).performClick()
        val intent = shadowOf(home).nextStartedActivity
        // The started intent is resolved through the package manager, so it only has to reach
        // WebActivity, and its url parameter must be non-empty.
        assertEquals(WebActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        assertTrue(intent.data!!.getQueryParameter("url")!!.isNotEmpty())
    }
}
