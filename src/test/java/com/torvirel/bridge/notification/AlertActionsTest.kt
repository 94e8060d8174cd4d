/*
 * Exercises a transaction alert from its Add and Dismiss actions through CategoryPickActivity, the
 * sheet that posts the transaction. Each test posts alert 1001 from a parsed CBE debit SMS and
 * taps an action by sending its PendingIntent. Tests that reach the sheet build it from the intent
 * the receiver started. The post helper opens a TestApi for POST /transactions only around the
 * button click, so the client's base URL points at it while the post runs. Outcomes are read back
 * as the replaced text of alert 1001 and as the token store's state.
 */
package com.torvirel.bridge.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.torvirel.bridge.R
import com.torvirel.bridge.TestApi
import com.torvirel.bridge.data.CategoryCache
import com.torvirel.bridge.data.TokenStore
import com.torvirel.bridge.data.api.Category
import com.torvirel.bridge.idleUntil
import com.torvirel.bridge.jwt
import com.torvirel.bridge.sms.SmsParser
import com.torvirel.bridge.ui.CategoryPickActivity
import com.torvirel.bridge.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertActionsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow notification manager: every test reads alert 1001, or the count of notifications,
     * back from it.
     */
    private val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val tokens = TokenStore(app)
    /**
     * One unexpired token, saved by the tests that sign in and expected back as the Bearer value
     * of each post.
     */
    private val token = jwt(3600)

    /**
     * Parses a CBE debit SMS and posts its alert under id 1001 with idempotency key key-1, the
     * values that the intent and body assertions below expect.
     */
    private fun postAlert(): Notification {
        val tx = SmsParser.parse("CBE", "Your CBE account ****1234 is debited by ETB 1,250.50")!!
        NotificationHelper.showTransactionAlert(app, 1001, tx, "key-1")
        return manager.getNotification(1001)
    }

    /**
     * Sends the PendingIntent of the action with that title, then idles the main looper so the
     * receiver's work is done before anything is asserted.
     */
    private fun tap(alert: Notification, action: String) {
        alert.actions.first { it.title == action }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The text of alert 1001, which the flow replaces with a result notice after Add or a post.
     */
    private fun noticeText() = manager.getNotification(1001).extras.getString(Notification.EXTRA_TEXT)

    /** Taps Add on a fresh alert, signed in, and opens the sheet from the intent the receiver sent. */
    private fun openSheet(): CategoryPickActivity {
        tokens.save(token)
        tap(postAlert(), "Add")
        return Robolectric.buildActivity(CategoryPickActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** Clicks Add or Skip with the API answering the post with the given status; returns the posted body. */
    private fun CategoryPickActivity.post(button: Int, status: Int = 201): JSONObject = TestApi(mapOf("/transactions" to (status to "{}"))).use { api ->
        findViewById<MaterialButton>(button).performClick()
        // Both buttons are disabled as soon as either one is clicked, before the post has an
        // answer.
        assertFalse(findViewById<MaterialButton>(R.id.btnAdd).isEnabled || findViewById<MaterialButton>(R.id.btnSkip).isEnabled)
        // The post's outcome is handled on the main looper, so the looper is idled until the sheet
        // finishes; the TestApi must stay open until then.
        idleUntil { isFinishing }
        // Exactly one request reaches the server, and it carries the saved token.
        assertEquals("Bearer $token", api.requests.single().authorization)
        JSONObject(api.requests.single().body)
    }

    @Test
    fun dismissRemovesTheAlertAndOpensNothing() {
        // Dismiss removes every notification and starts no activity.
        tap(postAlert(), "Dismiss")
        assertEquals(0, manager.size())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun addSignedInOpensTheSheetWithTheAlertsData() {
        tokens.save(token)
        tap(postAlert(), "Add")
        assertEquals(0, manager.size())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CategoryPickActivity::class.java.name, started.component!!.className)
        // The amount loses its thousands separator: 1,250.50 in the SMS becomes 1250.50.
        assertEquals(
            listOf("EXPENSE", "1250.50", "ETB", "CBE", "key-1"),
            listOf(EXTRA_TYPE, EXTRA_AMOUNT, EXTRA_CURRENCY, EXTRA_BANK_NAME, EXTRA_IDEMPOTENCY_KEY).map { started.getStringExtra(it) })
        // The description is the action and the bank, then a middle dot, then the SMS body.
        assertEquals("Debit via CBE · Your CBE account ****1234 is debited by ETB 1,250.50", started.getStringExtra(EXTRA_DESCRIPTION))
        assertEquals(1001, started.getIntExtra(EXTRA_NOTIF_ID, 0))
    }

    @Test
    fun addWithAnExpiredTokenClearsItAndAsksForSignIn() {
        // A token whose exp passed a minute ago, so Add takes the signed-out path.
        tokens.save(jwt(-60))
        tap(postAlert(), "Add")
        assertNull(tokens.get())
        assertEquals(app.getString(R.string.notif_auth_expired), noticeText())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun sheetShowsTheAlertAndAddPostsTheCheckedCategory() {
        // One INCOME and two EXPENSE categories. The sheet for an expense alert shows only Food
        // and Rent, in cached order, followed by Other.
        CategoryCache(app).save(listOf(
            Category("salary", "Salary", "INCOME"), Category("food", "Food", "EXPENSE"), Category("rent", "Rent", "EXPENSE")))
        val sheet = openSheet()
        assertEquals("CBE · Expense", sheet.findViewById<TextView>(R.id.textBank).text)
        assertEquals("ETB 1250.50", sheet.findViewById<TextView>(R.id.textAmount).text)
        assertEquals(View.VISIBLE, sheet.findViewById<TextView>(R.id.textDescription).visibility)
        val chips = sheet.findViewById<ChipGroup>(R.id.chipGroupCategories).let { g -> (0 until g.childCount).map { g.getChildAt(it) as Chip } }
        assertEquals(listOf("Food", "Rent", "Other"), chips.map { it.text.toString() })

        // Food is checked and then Rent, and the post carries the slug of the chip checked last.
        chips[0].performClick()
        chips[1].performClick()
        val body = sheet.post(R.id.btnAdd)
        assertEquals("rent", body.getString("categorySlug"))
        // The source is always SMS, and the idempotency key is the one given when the alert was
        // posted.
        assertEquals(listOf("EXPENSE", "1250.50", "ETB", "SMS", "key-1"),
            listOf("type", "amount", "currency", "source", "idempotencyKey").map { body.getString(it) })
        assertEquals("Debit via CBE · Your CBE account ****1234 is debited by ETB 1,250.50", body.getString("description"))
        // On a 201, alert 1001 is replaced by the added notice.
        assertEquals(app.getString(R.string.notif_added), noticeText())
    }

    @Test
    fun otherAndSkipPostNoCategory() {
        val sheet = openSheet()
        (sheet.findViewById<ChipGroup>(R.id.chipGroupCategories).getChildAt(0) as Chip).performClick()
        assertEquals(JSONObject.NULL, sheet.post(R.id.btnAdd).get("categorySlug"))
        // A second openSheet posts a fresh alert and opens a fresh sheet, so Skip is checked on
        // its own, apart from the chip.
        assertEquals(JSONObject.NULL, openSheet().post(R.id.btnSkip).get("categorySlug"))
    }

    @Test
    fun refusedTokenIsClearedAndOtherFailuresSayFailed() {
        // A 500 on the post changes the notice to the failed text.
        openSheet().post(R.id.btnSkip, 500)
        assertEquals(app.getString(R.string.notif_failed), noticeText())

        // The next openSheet saves the token again; a 401 on the post clears it and shows the
        // sign-in notice.
        openSheet().post(R.id.btnSkip, 401)
        assertNull(tokens.get())
        assertEquals(app.getString(R.string.notif_auth_expired), noticeText())
    }
}
