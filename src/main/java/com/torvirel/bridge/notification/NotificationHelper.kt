/*
 * Builds and posts the alert for a parsed transaction, and later messages that replace it, on the
 * channel whose id comes from a string resource. showTransactionAlert attaches Add and Dismiss
 * broadcast PendingIntents that carry the transaction fields under the EXTRA_ keys to
 * NotificationActionReceiver, which reads them back by the same keys. One notification id serves
 * as the notify id, the PendingIntent request code and an extra, so cancel and updateNotification
 * reach the same entry. createChannel has to run before posting on Android O and later, because
 * both builders name that channel.
 */
package com.torvirel.bridge.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.torvirel.bridge.R
import com.torvirel.bridge.sms.ParsedTransaction

/**
 * Sender and receiver share these keys, so renaming one silently drops that value at the receiver.
 */
const val EXTRA_NOTIF_ID : String = "notif_id"

const val EXTRA_AMOUNT : String = "amount"

const val EXTRA_TYPE : String = "type"

const val EXTRA_CURRENCY : String = "currency"

const val EXTRA_DESCRIPTION : String = "description"

const val EXTRA_BANK_NAME : String = "bank_name"

const val EXTRA_IDEMPOTENCY_KEY : String = "idempotency_key"

/**
 * The receiver checks only for ACTION_DISMISS, so this or any other action takes the add path.
 */
const val ACTION_ADD : String = "com.torvirel.bridge.ACTION_ADD"

const val ACTION_DISMISS : String = "com.torvirel.bridge.ACTION_DISMISS"

object NotificationHelper {

    fun createChannel(context: Context) {
        // Channels exist only from API 26, and older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            context.getString(R.string.notif_channel_id),
            context.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notif_channel_desc)
        }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    fun showTransactionAlert(
        context: Context,
        notifId: Int,
        tx: ParsedTransaction,
        idempotencyKey: String,
    ) {
        // Both intents use notifId as their request code, and their different actions keep them
        // from matching as one PendingIntent.
        val addIntent  = actionIntent(context, ACTION_ADD,     notifId, tx, idempotencyKey)
        val dismissIntent = actionIntent(context, ACTION_DISMISS, notifId, tx, idempotencyKey)

        // Any type other than exactly "EXPENSE" is labelled Income.
        val typeLabel = if (tx.type == "EXPENSE") "Expense" else "Income"
        // Auto-cancel is off, so the alert stays until the receiver cancels it on a button press.
        val notification = NotificationCompat.Builder(context, context.getString(R.string.notif_channel_id))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.torvirel_green))
            .setContentTitle("${tx.bankName} transaction detected")
            .setContentText("ETB ${tx.amount} · $typeLabel")
            .setStyle(NotificationCompat.BigTextStyle().bigText(tx.description))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(false)
            .addAction(0, context.getString(R.string.notif_action_add),     addIntent)
            .addAction(0, context.getString(R.string.notif_action_dismiss), dismissIntent)
            .build()

        context.getSystemService(NotificationManager::class.java)
            .notify(notifId, notification)
    }

    /**
     * Posting under an existing id replaces that alert with this plain text, without actions, and
     * it clears when tapped.
     */
    fun updateNotification(context: Context, notifId: Int, text: String) {
        val notification = NotificationCompat.Builder(context, context.getString(R.string.notif_channel_id))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.torvirel_green))
            .setContentTitle("Torvirel Bridge")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(notifId, notification)
    }

    fun cancel(context: Context, notifId: Int) {
        // If no notification has this id, cancelling it does nothing.
        context.getSystemService(NotificationManager::class.java).cancel(notifId)
    }

    private fun actionIntent(
        context: Context,
        action: String,
        notifId: Int,
        tx: ParsedTransaction,
        idempotencyKey: String,
    ): PendingIntent {
        val intent = Intent(context, NotificationActionReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_NOTIF_ID,        notifId)
            putExtra(EXTRA_AMOUNT,          tx.amount)
            putExtra(EXTRA_TYPE,            tx.type)
            putExtra(EXTRA_CURRENCY,        tx.currency)
            putExtra(EXTRA_DESCRIPTION,     tx.description)
            putExtra(EXTRA_BANK_NAME,       tx.bankName)
            putExtra(EXTRA_IDEMPOTENCY_KEY, idempotencyKey)
        }
        // UPDATE_CURRENT overwrites the extras of a matching PendingIntent, so re-alerting with
        // the same id and action sends the newest data. Android 12 and later require an explicit
        // mutability flag.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Extras are not used when matching PendingIntents, so the per-alert request code keeps
        // alerts with different ids from sharing the same extras.
        return PendingIntent.getBroadcast(context, notifId, intent, flags)
    }
}
