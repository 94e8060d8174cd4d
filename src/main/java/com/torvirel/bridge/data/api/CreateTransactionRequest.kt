/*
 * Holds one transaction to create, with amount as text, an optional description and category slug,
 * and an idempotency key.
 */
package com.torvirel.bridge.data.api

data class CreateTransactionRequest(
    val type: String,
    val amount: String,
    val currency: String,
    val description: String?,
    val categorySlug: String?,
    val source: String,
    val idempotencyKey: String,
)
