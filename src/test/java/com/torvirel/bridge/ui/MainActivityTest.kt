/*
 * Walks MainActivity through its states: signed out, signed in but without SMS permissions, and
 * active. Each test starts the app as the launcher does and reads the status text, the action
 * button and the dashboard button's visibility. Sign-in comes through a torvirel deep link
 * delivered with newIntent followed by pause and resume. Permission answers are fed in through the
 * activity-result path. In the active state the app fetches categories from a TestApi into
 * CategoryCache, and Disconnect clears them; the last test checks that a fetch answered after
 * Disconnect saves nothing.
 */
package com.torvirel.bridge.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.torvirel.bridge.R
import com.torvirel.bridge.TestApi
import com.torvirel.bridge.data.CategoryCache
import com.torvirel.bridge.data.TokenStore
import com.torvirel.bridge.data.api.Category
import com.torvirel.bridge.idleUntil
import com.torvirel.bridge.jwt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val tokens = TokenStore(app)
    private val cache = CategoryCache(app)
    private val token = jwt(3600)
    /**
     * Both SMS permissions are asked for in one request.
     */
    private val sms = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
    /**
     * With notifications granted as well, the launch reaches the active state without asking for
     * anything.
     */
    private val smsAndNotifications = sms + Manifest.permission.POST_NOTIFICATIONS

    /** Starts the app as the launcher does: the manifest's launcher entry. */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /**
     * Read on each access, so the value reflects the screen as it is at the time of the assertion.
     */
    private val MainActivity.status get() = findViewById<TextView>(R.id.textStatus).text.toString()
    private val MainActivity.action get() = findViewById<Button>(R.id.btnAction)
    private val MainActivity.dashboardShown get() = findViewById<Button>(R.id.btnDashboard).visibility == View.VISIBLE

    /**
     * The signed-out screen: inactive status, a Connect button and no dashboard button.
     */
    private fun MainActivity.assertInactive() {
        assertEquals(getString(R.string.status_inactive), status)
        assertEquals(getString(R.string.btn_connect), action.text.toString())
        assertEquals(false, dashboardShown)
    }

    /** Answers the last permission request as Android does: the permission page's result reaches the activity. */
    private fun MainActivity.answerPermissionRequest(result: Int) {
        val asked = shadowOf(this).lastRequestedPermission
        // Delivers the answer through the activity-result dispatch under the key Android uses for
        // permission requests, with the same result for each asked permission, so the activity's
        // permission callback runs as it would on a device.
        shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { result }))
    }

    /**
     * The deep link the sign-in page returns to, marked BROWSABLE as a browser sends it;
     * resolveActivity below checks that the manifest routes it to MainActivity.
     */
    private fun callback(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("torvirel://auth/callback?token=$token"))
        .addCategory(Intent.CATEGORY_BROWSABLE)

    @Test
    fun connectOpensTheSignInPageAndTheCallbackSignsIn() {
        val main = launch()
        main.get().assertInactive()
        main.get().action.performClick()
        val signIn = shadowOf(main.get()).nextStartedActivity
        // returnTo carries the callback URL percent-encoded, so that it survives as a single query
        // value.
        assertEquals("https://bridge-portal.example/login?returnTo=torvirel%3A%2F%2Fauth%2Fcallback", signIn.dataString)

        assertEquals(MainActivity::class.java.name,
            app.packageManager.resolveActivity(callback(token), 0)!!.activityInfo.name)
        // An expired token in the callback leaves the screen signed out.
        main.newIntent(callback(jwt(-60))).pause().resume()
        main.get().assertInactive()
        // A valid token is stored, and the screen moves to the SMS rationale because no SMS
        // permission is granted yet; the dashboard button appears.
        main.newIntent(callback(token)).pause().resume()
        assertEquals(token, tokens.get())
        assertEquals(app.getString(R.string.permission_sms_rationale), main.get().status)
        assertTrue(main.get().dashboardShown)
    }

    @Test
    fun signedInWithoutSmsAsksForItAndTurnsActiveOnceGranted() {
        tokens.save(token)
        val main = launch().get()
        assertEquals(app.getString(R.string.permission_sms_rationale), main.status)
        main.action.performClick()
        val asked = shadowOf(main).lastRequestedPermission
        // The action button asks for both SMS permissions in one request.
        assertEquals(sms.toList(), asked.requestedPermissions.toList())

        // Grants both permissions and delivers the granted result: the screen turns active and at
        // once asks for POST_NOTIFICATIONS.
        shadowOf(app).grantPermissions(*sms)
        main.answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        assertEquals(app.getString(R.string.status_active), main.status)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aDeniedNotificationPermissionIsNotAskedForAgain() {
        tokens.save(token)
        shadowOf(app).grantPermissions(*sms)
        val main = launch()
        // With SMS already granted, the launch itself asks for POST_NOTIFICATIONS.
        val asked = shadowOf(main.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        // A lasting denial: Android answers at once, and the screen resumes.
        main.get().answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        // After the resume, the last request is the same object, so no new request was made; the
        // denial doesn't keep the screen from being active.
        main.pause().resume()
        assertSame(asked, shadowOf(main.get()).lastRequestedPermission)
        assertEquals(app.getString(R.string.status_active), main.get().status)
    }

    @Test
    fun activeFetchesCategoriesOnceIntoTheEmptyCache() {
        tokens.save(token)
        shadowOf(app).grantPermissions(*smsAndNotifications)
        // The TestApi points the client at a local server for this block, answering with one
        // EXPENSE category.
        TestApi(mapOf("/categories" to (200 to """[{"slug":"food","name":"Food","type":"EXPENSE"}]"""))).use { api ->
            val main = launch()
            assertEquals(app.getString(R.string.status_active), main.get().status)
            assertEquals(app.getString(R.string.btn_disconnect), main.get().action.text.toString())
            assertTrue(main.get().dashboardShown)
            // The fetch answers off the main thread, so the test waits until the cache fills.
            idleUntil { cache.get().isNotEmpty() }
            assertEquals(listOf(Category("food", "Food", "EXPENSE")), cache.get())
            assertEquals("Bearer $token", api.requests.single().authorization)
            // A resume with the cache already filled makes no second request.
            main.pause().resume()
            assertEquals(1, api.requests.size)
        }
    }

    @Test
    fun aFailedFetchLeavesTheCacheEmpty() {
        tokens.save(token)
        shadowOf(app).grantPermissions(*smsAndNotifications)
        // The category fetch is answered with a 500.
        TestApi(mapOf("/categories" to (500 to ""))).use { api ->
            launch()
            idleUntil { api.requests.isNotEmpty() }
            // The request has arrived, but its failed result may not be handled yet; the pause
            // gives it time before the cache is checked.
            Thread.sleep(200)
            assertEquals(emptyList<Category>(), cache.get())
        }
    }

    @Test
    fun disconnectClearsTokenAndCategories() {
        tokens.save(token)
        cache.save(listOf(Category("food", "Food", "EXPENSE")))
        shadowOf(app).grantPermissions(*smsAndNotifications)
        val main = launch().get()
        // When active, the action button is Disconnect.
        main.action.performClick()
        assertNull(tokens.get())
        assertEquals(emptyList<Category>(), cache.get())
        main.assertInactive()
    }

    @Test
    fun aFetchThatEndsAfterDisconnectSavesNothing() {
        tokens.save(token)
        shadowOf(app).grantPermissions(*smsAndNotifications)
        // Holds the server's answer until after Disconnect, so the fetch ends after the user has
        // signed out.
        val answer = CountDownLatch(1)
        TestApi(mapOf("/categories" to (200 to """[{"slug":"food","name":"Food","type":"EXPENSE"}]""")), answer).use { api ->
            val main = launch().get()
            idleUntil { api.requests.isNotEmpty() }
            // Disconnects while the fetch is still waiting for its answer.
            main.action.performClick()
            answer.countDown()
            // Gives the late answer time to arrive and be handled; saving it then would leave the
            // cache non-empty.
            Thread.sleep(300)
            assertEquals(emptyList<Category>(), cache.get())
        }
    }
}
