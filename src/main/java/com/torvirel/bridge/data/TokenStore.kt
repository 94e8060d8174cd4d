package com.torvirel.bridge.data

import android.content.Context
import android.util.Base64
import org.json.JSONObject

/**
 * The sign-in token: the web session's JWT, kept in SharedPreferences.
 */
class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences("torvirel_auth", Context.MODE_PRIVATE)

    fun get(): String? = prefs.getString(KEY_TOKEN, null)

    fun save(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    /**
     * True only while a token is stored and its payload's `exp` (seconds since the epoch) lies in
     * the future. A token whose `exp` can't be read is not valid.
     */
    fun isValid(): Boolean {
        val token = get() ?: return false
        val exp = runCatching {
            val payload = Base64.decode(token.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP)
            JSONObject(String(payload)).getLong("exp")
        }.getOrNull() ?: return false
        return exp * 1000 > System.currentTimeMillis()
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
