/*
 * Carries one transaction parsed from a bank SMS, amount kept as text.
 */
package com.torvirel.bridge.sms

data class ParsedTransaction(
    val type: String,       // "INCOME" | "EXPENSE"
    val amount: String,     // "123.45"
    val currency: String,   // "ETB"
    val description: String,
    val bankName: String
)
