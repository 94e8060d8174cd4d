package com.torvirel.bridge.data.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * One of the user's categories. The type is the transaction type it belongs to: "INCOME" or
 * "EXPENSE".
 */
data class Category(
    val slug: String,
    val name: String,
    val type: String,
) {
    companion object {
        /** Reads the API's JSON array of {slug, name, type}. */
        fun listFrom(array: JSONArray): List<Category> = (0 until array.length()).map {
            val o = array.getJSONObject(it)
            Category(o.getString("slug"), o.getString("name"), o.getString("type"))
        }

        fun toJson(categories: List<Category>): JSONArray = JSONArray(categories.map {
            JSONObject().put("slug", it.slug).put("name", it.name).put("type", it.type)
        })
    }
}
