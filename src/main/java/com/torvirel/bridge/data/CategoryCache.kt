package com.torvirel.bridge.data

import android.content.Context
import com.torvirel.bridge.data.api.Category
import org.json.JSONArray

/**
 * The user's categories, fetched once from the API and kept in SharedPreferences as a JSON array.
 */
class CategoryCache(context: Context) {

    private val prefs = context.getSharedPreferences("torvirel_categories", Context.MODE_PRIVATE)

    fun get(): List<Category> =
        prefs.getString(KEY_CATEGORIES, null)?.let { Category.listFrom(JSONArray(it)) } ?: emptyList()

    fun save(categories: List<Category>) {
        prefs.edit().putString(KEY_CATEGORIES, Category.toJson(categories).toString()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_CATEGORIES).apply()
    }

    /** The cached categories of one transaction type ("INCOME" or "EXPENSE"), in cached order. */
    fun forType(type: String): List<Category> = get().filter { it.type == type }

    private companion object {
        const val KEY_CATEGORIES = "categories"
    }
}
