/*
 * Runs the main screen: it signs the user in through the portal, asks for SMS and notification
 * permissions, and fills the category cache. Sign-in opens the portal login in a Custom Tab. The
 * portal returns to the app with a token in the callback URI, which onCreate or onNewIntent saves,
 * and onResume then redraws. updateUi picks one of three states in order (signed out, SMS missing
 * or active) and sets the status text and the single action button to match. Both permission
 * launchers call updateUi with their result, and disconnect clears the token and cache before
 * redrawing.
 */
package com.torvirel.bridge.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.torvirel.bridge.R
import com.torvirel.bridge.data.CategoryCache
import com.torvirel.bridge.data.TokenStore
import com.torvirel.bridge.data.api.TorvirelApiClient
import com.torvirel.bridge.notification.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * returnTo holds the callback URI percent-encoded so that it stays a single query value.
     */
    private val authUrl = "https://bridge-portal.example/login?returnTo=torvirel%3A%2F%2Fauth%2Fcallback"

    private lateinit var store: TokenStore
    lateinit var categoryCache: CategoryCache
    private lateinit var textStatus: TextView
    private lateinit var btnAction: Button
    private lateinit var btnDashboard: Button

    private val smsPermissions = arrayOf(
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS,
    )

    /**
     * Registered as field initialisers, before the activity starts, as registerForActivityResult
     * requires. The grant map is ignored because updateUi checks the permissions again.
     */
    private val requestSmsPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { updateUi() }

    private val requestNotifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { updateUi() }

    /**
     * Kept only in memory, so a recreated activity may ask once more.
     */
    private var notifPermissionAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        store = TokenStore(this)
        categoryCache = CategoryCache(this)
        // Needs store from the line above, because the launching intent may itself be the auth
        // callback.
        storeCallbackToken(intent)

        textStatus = findViewById(R.id.textStatus)
        btnAction = findViewById(R.id.btnAction)
        btnDashboard = findViewById(R.id.btnDashboard)

        btnDashboard.setOnClickListener {
            startActivity(Intent(this, DashboardActivity::class.java))
        }

        NotificationHelper.createChannel(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        storeCallbackToken(intent)
    }

    /** The sign-in page returns to torvirel://auth/callback?token=…; onResume then shows the state. */
    private fun storeCallbackToken(intent: Intent?) {
        // A missing intent, URI or token parameter saves nothing and keeps any earlier token. So
        // does a blank value such as ?token= .
        intent?.data?.getQueryParameter("token")?.takeIf { it.isNotBlank() }?.let { store.save(it) }
    }

    override fun onResume() {
        super.onResume()
        updateUi()
    }

    private fun updateUi() {
        val authenticated = store.isValid()
        // Both permissions must be granted. If either is missing, the screen stays in the SMS
        // state.
        val hasSms = smsPermissions.all {
            ContextCompat.checkSelfPermission(this, it) ==
                PackageManager.PERMISSION_GRANTED
        }

        btnDashboard.visibility =
            if (authenticated) View.VISIBLE else View.GONE

        // Sign-in is checked first, so a signed-out user is never asked for SMS. Each branch
        // replaces the button's click listener.
        when {
            !authenticated -> {
                textStatus.setText(R.string.status_inactive)
                btnAction.setText(R.string.btn_connect)
                btnAction.setOnClickListener { startAuth() }
            }

            !hasSms -> {
                textStatus.text =
                    getString(R.string.permission_sms_rationale)
                btnAction.setText(R.string.btn_connect)
                btnAction.setOnClickListener {
                    requestSmsPermissions.launch(smsPermissions)
                }
            }

            else -> {
                textStatus.setText(R.string.status_active)
                btnAction.setText(R.string.btn_disconnect)
                btnAction.setOnClickListener { disconnect() }

                // These run on every redraw in the active state, including after each permission
                // answer. The asked flag and the cache check keep them from repeating work.
                requestNotificationPermissionIfNeeded()
                refreshCategoriesIfNeeded()
            }
        }
    }

    private fun startAuth() {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(this, Uri.parse(authUrl))
    }

    private fun disconnect() {
        store.clear()
        categoryCache.clear()
        updateUi()
    }

    private fun refreshCategoriesIfNeeded() {
        if (categoryCache.get().isNotEmpty()) return

        val token = store.get() ?: return

        // The fetch runs on an IO thread and changes nothing on screen when it ends.
        CoroutineScope(Dispatchers.IO).launch {

            val categoriesResult =
                TorvirelApiClient.fetchCategories(token)

            if (categoriesResult.isSuccess) {

                val categories =
                    categoriesResult.getOrThrow()

                // A failed call or an empty list leaves the cache empty, so the fetch is tried
                // again on the next resume. After a disconnect the token has changed and the old
                // account's list is dropped.
                if (categories.isNotEmpty() && store.get() == token) {
                    categoryCache.save(categories)
                }
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // skip the request. It is asked once per screen: a lasting denial is answered at once,
        // and updateUi would ask again without end.
        if (!notifPermissionAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermissionAsked = true
            requestNotifPermission.launch(
                Manifest.permission.POST_NOTIFICATIONS
            )
        }
    }
}
