/*
 * Follows MainActivity's dashboard button into DashboardActivity and checks its WebView. It covers
 * the page loaded first and the script run on each page start, which copies the stored token into
 * the page's localStorage. It also covers which links stay inside the WebView and how Back steps
 * through the history before closing. Without a stored token, the activity finishes at once.
 */
package com.torvirel.bridge.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.torvirel.bridge.R
import com.torvirel.bridge.data.TokenStore
import com.torvirel.bridge.jwt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A main-frame GET with a user gesture and no headers; only the URL differs between the calls
     * below.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun dashboardButtonOpensTheWebViewWithTheToken() {
        val token = jwt(3600)
        TokenStore(app).save(token)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<View>(R.id.btnDashboard)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val webView = dashboard.findViewById<WebView>(R.id.webView)
        val web = shadowOf(webView)
        assertEquals("https://bridge-portal.example/dashboard", web.lastLoadedUrl)

        // Starting a page evaluates a script that stores the token, and the script's try/catch
        // swallows any error thrown by localStorage.
        web.webViewClient.onPageStarted(webView, "https://bridge-portal.example/dashboard", null)
        assertEquals("try { localStorage.setItem('torvirel_web_token', \"$token\"); } catch (e) {}", web.lastEvaluatedJavascript)

        // A link to the portal's own host over https stays in the WebView (false). A link to
        // another host is handled (true) and handed to an ACTION_VIEW activity. The portal's host
        // over http is handled too, so the scheme counts as well as the host.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, request("https://bridge-portal.example/settings")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/help")))
        val outside = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://elsewhere.example/help", outside.action to outside.dataString)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request("http://bridge-portal.example/")))

        // While the WebView can go back, Back calls goBack once and the activity stays open; when
        // it can't, Back finishes the activity.
        web.setCanGoBack(true)
        dashboard.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(dashboard.isFinishing)
        web.setCanGoBack(false)
        dashboard.onBackPressedDispatcher.onBackPressed()
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun withoutATokenItCloses() {
        assertTrue(Robolectric.buildActivity(DashboardActivity::class.java).setup().get().isFinishing)
    }
}
