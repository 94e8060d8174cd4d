/*
 * Handles the Add and Dismiss buttons of a transaction alert. It first removes the alert named by
 * the id extra, then stops if the action is dismiss. Any other action counts as Add: it checks the
 * stored auth token, and if the token is not valid it clears it, posts an expired-session notice
 * and opens MainActivity. With a valid token it opens CategoryPickActivity and copies the
 * transaction extras across.
 */
package com.torvirel.bridge.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvirel.bridge.R
import com.torvirel.bridge.data.TokenStore
import com.torvirel.bridge.ui.CategoryPickActivity
import com.torvirel.bridge.ui.MainActivity

class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the id extra is missing this falls back to 0, so the id-0 notification is cancelled
        // or replaced.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0)
        NotificationHelper.cancel(context, notifId)

        if (intent.action == ACTION_DISMISS) return

        // ADD action — ensure we have a valid auth token
        val tokenStore = TokenStore(context)
        if (!tokenStore.isValid()) {
            tokenStore.clear()
            // The alert was cancelled above, so this posts a new auto-cancelling notice under the
            // same id.
            NotificationHelper.updateNotification(
                context, notifId,
                context.getString(R.string.notif_auth_expired),
            )
            // Open MainActivity so user can re-auth
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }

        // Open picker with all pending data forwarded
        context.startActivity(
            Intent(context, CategoryPickActivity::class.java).apply {
                // NEW_TASK is needed because a receiver context is not an activity, and CLEAR_TOP
                // reuses an existing picker instead of stacking another one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_NOTIF_ID, notifId)
                // If an extra is missing, getStringExtra gives null and that null is passed on
                // unchanged.
                putExtra(EXTRA_TYPE, intent.getStringExtra(EXTRA_TYPE))
                putExtra(EXTRA_AMOUNT, intent.getStringExtra(EXTRA_AMOUNT))
                putExtra(EXTRA_CURRENCY, intent.getStringExtra(EXTRA_CURRENCY))
                putExtra(EXTRA_DESCRIPTION, intent.getStringExtra(EXTRA_DESCRIPTION))
                putExtra(EXTRA_BANK_NAME, intent.getStringExtra(EXTRA_BANK_NAME))
                putExtra(EXTRA_IDEMPOTENCY_KEY, intent.getStringExtra(EXTRA_IDEMPOTENCY_KEY))
            }
        )
    }
}
