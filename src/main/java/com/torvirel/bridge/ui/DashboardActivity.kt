/*
 * Shows the web dashboard in a WebView for a signed-in user and passes the stored token to the
 * page through localStorage. onCreate closes the screen when no token is stored. Otherwise it sets
 * up the WebView, installs a client that injects the token as each page starts and sends links off
 * the dashboard host to other apps, then loads the dashboard. Back presses go through the page
 * history first.
 */
package com.torvirel.bridge.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.torvirel.bridge.R
import com.torvirel.bridge.data.TokenStore
import org.json.JSONObject

class DashboardActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    private val dashboardUrl = "https://bridge-portal.example/dashboard"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // Views are bound before the token check, so onDestroy still finds webView set after the
        // early finish.
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.webProgress)

        val token = TokenStore(this).get()
        if (token == null) {
            finish()
            return
        }

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Runs on every page start, so each page that loads gets the token.
                view.evaluateJavascript(tokenInjectionScript(token), null)
                progress.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
            }
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Links outside the dashboard host are handed to an external app
                val url = request.url
                // Returning true keeps the WebView from loading the link. Returning false at the
                // end lets it load dashboard-host pages itself.
                if (url.scheme != "https" || url.host != "bridge-portal.example") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, url))
                    } catch (_: Exception) {}
                    return true
                }
                return false
            }
        }

        webView.loadUrl(dashboardUrl)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }

    private fun tokenInjectionScript(token: String): String {
        // JSONObject.quote turns the token into a quoted, escaped string literal, so ab"c becomes
        // "ab\"c". The catch in the script ignores storage errors in the page.
        return "try { localStorage.setItem('torvirel_web_token', ${JSONObject.quote(token)}); } catch (e) {}"
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
