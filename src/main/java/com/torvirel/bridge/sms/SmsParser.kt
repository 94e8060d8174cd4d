/*
 * Turns a bank or mobile-wallet SMS into a ParsedTransaction. parse first checks the sender with
 * isBankSender and names the bank with inferBankName. It then tries the regex table in order and
 * builds the result from the first match, using normalizeAmount and buildDescription. The object
 * holds only fixed lookup data, so no state carries between calls.
 */
package com.torvirel.bridge.sms

object SmsParser {

    /**
     * Keywords are lowercase letters and digits only, because isBankSender compares them against
     * senders stripped down to those characters.
     */
    private val BANK_SENDERS = setOf(
        "cbe", "cbebirr", "dashen", "awash", "abyssinia", "boa",
        "wegagen", "nib", "unitedbank", "lion", "zemen", "bunna",
        "coopbank", "oib", "hibretbank", "enat", "berhan",
        "telebirr", "7171", "ethiotelecom"
    )

    /**
     * parse maps these lowercased keywords to EXPENSE; any other captured keyword, such as
     * credited, received or loaded, becomes INCOME.
     */
    private val DEBIT_KEYWORDS = setOf(
        "debited", "debit", "deducted", "sent", "paid", "pay",
        "withdrawn", "withdraw", "transferred out"
    )

    /**
     * Ties a regex to the indices of its two capture groups, because not every pattern puts the
     * keyword before the amount.
     */
    private data class BankPattern(
        val regex: Regex,
        val typeGroup: Int,    // group index for debit/credit keyword
        val amountGroup: Int   // group index for amount value
    )

    /**
     * parse stops at the first regex that finds a match, so the bank-specific forms come before
     * the generic fallbacks that would also match them. The loaded/deposited form captures the
     * amount first, so its group indices are swapped. Each amount group takes digits, commas and
     * optional dot digits, so "ETB 1,250.50" captures "1,250.50".
     */
    private val PATTERNS = listOf(
        // CBE: "Your CBE account **** is debited by ETB 500.00"
        BankPattern(
            Regex("Your CBE account [^\\d]*\\d{4} is (debited|credited) by ETB ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        ),
        // Terse form: "Your Account **** is Debited By ETB 500.00"
        BankPattern(
            Regex("Your Account [^\\d]*\\d{3,6} is (Debited|Credited) By ETB ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        ),
        // Awash: "Your Awash account **** debited ETB 500.00"
        BankPattern(
            Regex("[Aa]wash (?:Bank )?account [^\\d]*\\d{3,6} (debited|credited) ETB ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        ),
        // Generic bank: "Your account **** has been debited/credited ..."
        BankPattern(
            Regex("[Yy]our account [^\\d]*\\d{3,6}(?:\\s+has been)? (debited|credited)[^\\d]*ETB ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        ),
        // Telebirr: "You have paid ETB 500" / "You have sent ETB 500"
        BankPattern(
            Regex("You have (paid) ETB ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        ),
        BankPattern(
            Regex("You have (sent) ETB ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        ),
        BankPattern(
            Regex("You have (received) ETB ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        ),
        // Telebirr: "ETB X.XX has been loaded/deposited to your wallet"
        BankPattern(
            Regex("ETB ([\\d,]+\\.?\\d*) has been (loaded|deposited|credited) (?:to )?your", RegexOption.IGNORE_CASE),
            typeGroup = 2, amountGroup = 1
        ),
        // Generic: "account [id] [anything] debited/credited/deducted ... ETB/Birr X"
        BankPattern(
            Regex("account[^\\d]*\\d{3,6}[^\\n]*?(debited|credited|deducted)[^\\d]*(?:ETB|Birr) ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        ),
        // Generic fallback: debited/credited/sent/received/withdrawn + explicit ETB/Birr amount
        BankPattern(
            Regex("(debited|credited|sent|received|withdrawn)[^\\d]*(?:ETB|Birr) ([\\d,]+\\.?\\d*)", RegexOption.IGNORE_CASE),
            typeGroup = 1, amountGroup = 2
        )
    )

    /**
     * Accepts a sender in two ways. Its lowercased form, with everything outside a-z and 0-9
     * dropped, can equal a keyword: "CBE-Birr" becomes "cbebirr". Or its lowercased raw form can
     * contain any keyword: "Awash Bank" contains "awash".
     */
    fun isBankSender(sender: String): Boolean {
        val s = sender.lowercase().replace(Regex("[^a-z0-9]"), "")
        return BANK_SENDERS.contains(s) ||
            // Also match by partial keyword in raw sender string
            BANK_SENDERS.any { sender.lowercase().contains(it) }
    }

    /**
     * Returns null for a non-bank sender or when no pattern matches. The currency is always "ETB",
     * even when the text said Birr.
     */
    fun parse(sender: String, body: String): ParsedTransaction? {
        if (!isBankSender(sender)) return null

        val bankName = inferBankName(sender)

        for (pattern in PATTERNS) {
            val match = pattern.regex.find(body) ?: continue
            // Lowercased so that matches made under IGNORE_CASE, such as "Debited", still hit
            // DEBIT_KEYWORDS.
            val kw = match.groupValues[pattern.typeGroup].lowercase()
            val rawAmount = match.groupValues[pattern.amountGroup]

            // "You have sent ETB 300" captures "sent", giving EXPENSE; "You have received ETB 300"
            // gives INCOME.
            val type = if (kw in DEBIT_KEYWORDS) "EXPENSE" else "INCOME"
            val amount = normalizeAmount(rawAmount)

            return ParsedTransaction(
                type = type,
                amount = amount,
                currency = "ETB",
                description = buildDescription(type, amount, bankName, body),
                bankName = bankName
            )
        }

        return null
    }

    /**
     * Removes thousands separators and a sentence's closing dot, and pads whole numbers. "1,250"
     * and "1,250." become "1250.00". A value that already has a dot is left as is, so "500.5" stays
     * "500.5".
     */
    private fun normalizeAmount(raw: String): String {
        val clean = raw.replace(",", "").removeSuffix(".")
        return if (clean.contains(".")) clean else "$clean.00"
    }

    private fun buildDescription(type: String, amount: String, bank: String, body: String): String {
        val action = if (type == "EXPENSE") "Debit" else "Credit"
        // Collapses whitespace runs, newlines included, to single spaces and keeps the first 60
        // characters. The result looks like "Debit via CBE · Your CBE account ...".
        val snippet = body.replace(Regex("\\s+"), " ").trim().take(60)
        return "$action via $bank · $snippet"
    }

    /**
     * Checked top to bottom on the stripped sender, so a longer keyword must precede a shorter one
     * it contains. If "cbe" came before "cbebirr", "CBEBirr" would be named CBE. Unknown senders
     * fall back to "Bank".
     */
    private fun inferBankName(sender: String): String {
        val s = sender.lowercase().replace(Regex("[^a-z0-9]"), "")
        return when {
            s.contains("telebirr") || s.contains("7171") || s.contains("ethiotelecom") -> "Telebirr"
            s.contains("cbebirr") -> "CBE Birr"
            s.contains("cbe") -> "CBE"
            s.contains("dashen") -> "Dashen"
            s.contains("awash") -> "Awash"
            s.contains("abyssinia") || s.contains("boa") -> "Abyssinia"
            s.contains("wegagen") -> "Wegagen"
            s.contains("nib") -> "NIB"
            s.contains("unitedbank") -> "United Bank"
            s.contains("lion") -> "Lion"
            s.contains("zemen") -> "Zemen"
            s.contains("bunna") -> "Bunna"
            s.contains("coopbank") -> "Coop Bank"
            s.contains("oib") -> "OIB"
            s.contains("hibret") -> "Hibret"
            s.contains("enat") -> "Enat"
            s.contains("berhan") -> "Berhan"
            else -> "Bank"
        }
    }
}
