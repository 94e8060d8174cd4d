/*
 * Receives incoming SMS broadcasts, rejoins the message parts per sender and hands each joined
 * body to SmsParser. Each body that parses raises a transaction notification. The notification
 * gets a fresh id from a shared counter and a SHA-256 key built from body, sender and timestamp.
 */
package com.torvirel.bridge.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.torvirel.bridge.notification.NotificationHelper
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger

class SmsReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Shared by every receiver instance in the process; incrementAndGet makes the first id
         * 1001.
         */
        private val NOTIF_COUNTER = AtomicInteger(1000)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return

        // Concatenate multi-part SMS messages from the same sender
        val grouped = mutableMapOf<String, StringBuilder>()
        var timestamp = 0L
        for (msg in messages) {
            val sender = msg.originatingAddress ?: continue
            // Keeps only the last part's timestamp, and that single value is reused for every
            // sender in the batch.
            timestamp = msg.timestampMillis
            grouped.getOrPut(sender) { StringBuilder() }.append(msg.messageBody)
        }

        for ((addr, bodyBuilder) in grouped) {
            val body = bodyBuilder.toString()
            val parsed = SmsParser.parse(addr, body) ?: continue

            val idempotencyKey = computeIdempotencyKey(body, addr, timestamp)
            val notifId = NOTIF_COUNTER.incrementAndGet()
            NotificationHelper.showTransactionAlert(context, notifId, parsed, idempotencyKey)
        }
    }

    private fun computeIdempotencyKey(body: String, sender: String, timestampMs: Long): String {
        // The same body, sender and timestamp always hash to the same 64-character lowercase hex
        // key.
        val input = "$body|$sender|$timestampMs"
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
