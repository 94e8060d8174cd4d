/*
 * Broadcasts SMS_RECEIVED intents built from hand-made PDUs and checks which alerts get posted.
 * Parts of one broadcast that come from the same sender are read as one message, and that message
 * gets one alert with Add and Dismiss actions.
 */
package com.torvirel.bridge.sms

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A GSM SMS-DELIVER PDU from a numeric sender, its body in UCS-2. */
    private fun pdu(sender: String, body: String): ByteArray {
        // Sender digits are written in swapped pairs, with an odd count padded with F: 7171 gives
        // bytes 0x17 0x17, and 12345 would give 0x21 0x43 0xF5.
        val digits = (if (sender.length % 2 == 1) sender + "F" else sender).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        // Each body character takes two bytes, and the length byte written just before the text
        // counts these bytes, not characters.
        val text = body.toByteArray(Charsets.UTF_16BE)
        val scts = byteArrayOf(0x62, 0x21, 0x81.toByte(), 0x21, 0, 0, 0)
        return byteArrayOf(0x00, 0x04, sender.length.toByte(), 0x81.toByte()) + digits + byteArrayOf(0x00, 0x08) + scts +
            byteArrayOf(text.size.toByte()) + text
    }

    private fun receive(vararg parts: Pair<String, String>) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", parts.map { pdu(it.first, it.second) }.toTypedArray<Any>())
            .putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bankSmsInTwoPartsPostsOneAlertAndOtherSendersNone() {
        // The amount is split across the two parts; only when joined do they read ETB 1,250.00,
        // which the alert shows as 1250.00.
        receive("7171" to "You have paid ETB 1,2", "7171" to "50.00 to Abebe Shop.")
        assertEquals(1, notifications.size)
        val alert = notifications[0]
        assertEquals("Telebirr transaction detected", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ETB 1250.00 · Expense", alert.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Add", "Dismiss"), alert.actions.map { it.title.toString() })

        // This pair, one part from 5555 and a balance line from 7171, adds no alert, so the count
        // stays at one.
        receive("5555" to "You have paid ETB 100.00 to Abebe.", "7171" to "Your balance is ETB 20.00")
        assertEquals(1, notifications.size)
    }
}
