/*
 * Checks SmsParser.parse against one message per sender shape, then checks the description it
 * builds.
 */
package com.torvirel.bridge.sms

import org.junit.Assert.assertEquals
import org.junit.Test

class SmsParserTest {

    /**
     * Reduces a parse to its type, amount and bank name; a message that doesn't parse gives null.
     */
    private fun parse(sender: String, body: String) = SmsParser.parse(sender, body)?.run { listOf(type, amount, bankName) }

    @Test
    fun eachShapeGivesItsTypeAmountAndBank() {
        // Whole amounts gain two decimals (500 becomes 500.00, 2,000 becomes 2000.00), while 50.5
        // is kept as written. Each sender is mapped to one bank spelling, such as CBEBirr to CBE
        // Birr.
        assertEquals(listOf("EXPENSE", "500.00", "CBE"), parse("CBE", "Your CBE account ****1234 is debited by ETB 500"))
        assertEquals(listOf("INCOME", "2000.00", "Dashen"), parse("Dashen Bank", "Your Account ***5678 is Credited By ETB 2,000"))
        assertEquals(listOf("EXPENSE", "75.25", "Awash"), parse("AWASH", "Your Awash account 123456 Debited ETB 75.25 at POS"))
        assertEquals(listOf("INCOME", "50.5", "Telebirr"), parse("telebirr", "ETB 50.5 has been loaded to your wallet."))
        assertEquals(listOf("EXPENSE", "300.00", "CBE Birr"), parse("CBEBirr", "You have sent ETB 300 to 0911000000."))
        assertEquals(listOf("INCOME", "1200.00", "Enat"), parse("Enat", "Dear customer, received Birr 1,200"))
    }

    @Test
    fun descriptionIsTheActionBankAndTheBodysFirstSixtyCharacters() {
        // The newline and indent collapse to one space before the body is cut at sixty characters:
        // "Dear client, " (13), "your account 4321 " (18) and "has been credited with ETB 10" (29)
        // make 60, so ".00" and everything after it are dropped.
        val tx = SmsParser.parse("Zemen", "Dear client,\n  your account 4321 has been credited with ETB 10.00 by a transfer from Abebe")!!
        assertEquals("Credit via Zemen · Dear client, your account 4321 has been credited with ETB 10", tx.description)
    }
}
