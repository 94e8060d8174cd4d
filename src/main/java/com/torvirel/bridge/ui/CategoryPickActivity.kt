/*
 * Shows a summary of a transaction passed in through intent extras, lets the user tick a category
 * chip, then posts the transaction to the API and rewrites the matching notification with the
 * outcome. onCreate reads the extras and builds chips from the category cache for the given type.
 * Chip listeners write selectedSlug, which the Add button reads. postTransaction disables both
 * buttons, checks the stored token on an IO coroutine, calls the API, then returns to the main
 * thread to update the notification and close the screen.
 */
package com.torvirel.bridge.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torvirel.bridge.R
import com.torvirel.bridge.data.CategoryCache
import com.torvirel.bridge.data.TokenStore
import com.torvirel.bridge.data.api.AuthExpiredException
import com.torvirel.bridge.data.api.TorvirelApiClient
import com.torvirel.bridge.data.api.CreateTransactionRequest
import com.torvirel.bridge.notification.NotificationHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Lightweight chip sheet for picking a transaction category.
class CategoryPickActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TYPE = "type"
        const val EXTRA_AMOUNT = "amount"
        const val EXTRA_CURRENCY = "currency"
        const val EXTRA_DESCRIPTION = "description"
        const val EXTRA_BANK_NAME = "bank_name"
        const val EXTRA_IDEMPOTENCY_KEY = "idempotency_key"
        const val EXTRA_NOTIF_ID = "notif_id"
    }

    private lateinit var store: TokenStore
    private lateinit var categoryCache: CategoryCache

    /**
     * Three states: null means nothing is ticked, an empty string means the "Other" chip is
     * ticked, and any other value is the ticked category's slug.
     */
    private var selectedSlug: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_pick)

        store = TokenStore(this)
        categoryCache = CategoryCache(this)

        // Missing extras fall back to defaults; a missing notification id becomes 0, so later
        // updates target notification 0.
        val type = intent.getStringExtra(EXTRA_TYPE) ?: "EXPENSE"
        val amount = intent.getStringExtra(EXTRA_AMOUNT) ?: "0.00"
        val currency = intent.getStringExtra(EXTRA_CURRENCY) ?: "ETB"
        val description = intent.getStringExtra(EXTRA_DESCRIPTION) ?: ""
        val bankName = intent.getStringExtra(EXTRA_BANK_NAME) ?: ""
        val idempotencyKey = intent.getStringExtra(EXTRA_IDEMPOTENCY_KEY) ?: ""
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0)

        // Any type other than "EXPENSE", including unexpected values, is labelled Income.
        val typeLabel = if (type == "EXPENSE") "Expense" else "Income"
        findViewById<TextView>(R.id.textBank).text = "$bankName · $typeLabel"
        findViewById<TextView>(R.id.textAmount).text = "$currency $amount"
        val tvDescription = findViewById<TextView>(R.id.textDescription)
        tvDescription.text = description
        // A blank description hides the view instead of leaving an empty line.
        tvDescription.visibility = if (description.isBlank()) View.GONE else View.VISIBLE

        // Build category chips
        val chipGroup = findViewById<ChipGroup>(R.id.chipGroupCategories)
        val categories = categoryCache.forType(type)

        for (cat in categories) {
            val chip = Chip(this).apply {
                text = cat.name
                isCheckable = true
                // Unticking clears the selection only if it still holds this chip's slug. So if
                // chip A ("food") is ticked and then chip B, the order of the two events does not
                // matter: A's untick sees a slug other than "food" and leaves B's choice in place.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedSlug = cat.slug
                    else if (selectedSlug == cat.slug) selectedSlug = null
                }
            }
            chipGroup.addView(chip)
        }

        // Always add an "Other (no category)" chip — posts with no category
        val chipOther = Chip(this).apply {
            text = getString(R.string.category_other)
            isCheckable = true
            // Uses the empty string as its marker so that "Other" stays distinct from nothing
            // being ticked, while both still post without a category.
            setOnCheckedChangeListener { _, checked ->
                if (checked) selectedSlug = ""
                else if (selectedSlug == "") selectedSlug = null
            }
        }
        chipGroup.addView(chipOther)

        // Skip — post with no category
        findViewById<MaterialButton>(R.id.btnSkip).setOnClickListener {
            postTransaction(type, amount, currency, description, null, idempotencyKey, notifId)
        }

        // Add — post with selected category (null if none selected or "Other" chosen)
        findViewById<MaterialButton>(R.id.btnAdd).setOnClickListener {
            // takeIf turns the "Other" marker into null, so a ticked "Other" chip and no ticked
            // chip both post the same request as Skip.
            postTransaction(type, amount, currency, description, selectedSlug?.takeIf { it.isNotBlank() }, idempotencyKey, notifId)
        }
    }

    private fun postTransaction(
        type: String, amount: String, currency: String,
        description: String, categorySlug: String?,
        idempotencyKey: String, notifId: Int
    ) {
        // Both buttons stay disabled from here on, so a second tap cannot send a duplicate request
        // while this one is in flight.
        findViewById<MaterialButton>(R.id.btnAdd).isEnabled = false
        findViewById<MaterialButton>(R.id.btnSkip).isEnabled = false

        CoroutineScope(Dispatchers.IO).launch {
            val token = store.get()
            // With no token or an invalid one, the store is cleared, the notification shows the
            // auth-expired text and the screen closes without calling the API.
            if (token == null || !store.isValid()) {
                store.clear()
                withContext(Dispatchers.Main) {
                    NotificationHelper.updateNotification(
                        this@CategoryPickActivity, notifId,
                        getString(R.string.notif_auth_expired)
                    )
                    finish()
                }
                return@launch
            }

            // A blank description is sent as null, and the source is always "SMS".
            val result = TorvirelApiClient.createTransaction(token, CreateTransactionRequest(
                type = type,
                amount = amount,
                currency = currency,
                description = description.ifBlank { null },
                categorySlug = categorySlug,
                source = "SMS",
                idempotencyKey = idempotencyKey,
            ))

            withContext(Dispatchers.Main) {
                // Success shows the added text. An AuthExpiredException also clears the stored
                // token before the auth-expired text is shown. Any other error shows the failed
                // text.
                result.fold(
                    onSuccess = {
                        NotificationHelper.updateNotification(
                            this@CategoryPickActivity, notifId,
                            getString(R.string.notif_added)
                        )
                    },
                    onFailure = { err ->
                        if (err is AuthExpiredException) {
                            store.clear()
                            NotificationHelper.updateNotification(
                                this@CategoryPickActivity, notifId,
                                getString(R.string.notif_auth_expired)
                            )
                        } else {
                            NotificationHelper.updateNotification(
                                this@CategoryPickActivity, notifId,
                                getString(R.string.notif_failed)
                            )
                        }
                    }
                )
                // The screen closes after every outcome, so the disabled buttons are never
                // re-enabled.
                finish()
            }
        }
    }
}
