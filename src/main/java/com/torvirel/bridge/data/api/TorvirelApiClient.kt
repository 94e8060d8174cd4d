package com.torvirel.bridge.data.api

import com.torvirel.bridge.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Torvirel API. Every call sends the sign-in token as a Bearer token; 401 fails with
 * AuthExpiredException, any other non-2xx status or an I/O error fails with an IOException.
 */
object TorvirelApiClient {

    /**
     * BuildConfig.API_BASE_URL, unless the system property torvirel.apiBaseUrl points a run or a
     * test at another server (such as the stand-in in stubs/).
     */
    var baseUrl: String = System.getProperty("torvirel.apiBaseUrl") ?: BuildConfig.API_BASE_URL

    /** GET /categories: a JSON array of {slug, name, type}. */
    fun fetchCategories(token: String): Result<List<Category>> =
        request("GET", "/categories", token, null).mapCatching { Category.listFrom(JSONArray(it)) }

    /** POST /transactions with the request's fields as one JSON object, null fields as JSON null. */
    fun createTransaction(token: String, request: CreateTransactionRequest): Result<Unit> {
        val body = JSONObject()
            .put("type", request.type)
            .put("amount", request.amount)
            .put("currency", request.currency)
            .put("description", request.description ?: JSONObject.NULL)
            .put("categorySlug", request.categorySlug ?: JSONObject.NULL)
            .put("source", request.source)
            .put("idempotencyKey", request.idempotencyKey)
        return request("POST", "/transactions", token, body.toString()).map { }
    }

    private fun request(method: String, path: String, token: String, body: String?): Result<String> =
        runCatching {
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                when (val status = conn.responseCode) {
                    401 -> throw AuthExpiredException()
                    in 200..299 -> conn.inputStream.bufferedReader().use { it.readText() }
                    else -> throw IOException("HTTP $status from $method $path")
                }
            } finally {
                conn.disconnect()
            }
        }
}
