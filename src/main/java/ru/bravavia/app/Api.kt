/*
 * Resolves paths against one fixed origin and runs blocking HttpURLConnection requests for JSON,
 * form posts and images. Each request helper catches all exceptions and signals failure only by
 * returning null, or not at all for postJson, so calls must run off Android's main thread and
 * callers must check for null.
 */
package ru.bravavia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Network helpers used across the app.
 */
object Api {
    const val ORIGIN = "https://radio-site.example"

    fun streamUrl(mount: String): String = "$ORIGIN/live/$mount"

    fun abs(path: String): String =
        if (path.trim().startsWith("http://") || path.trim().startsWith("https://")) path.trim()
        else "$ORIGIN/${path.trim().removePrefix("/")}"

    /** GET JSON; returns null on any error, a non-2xx status, or a blank or HTML-looking body. */
    fun getJson(url: String, timeoutMs: Int = 8000): JSONObject? {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs; readTimeout = timeoutMs; requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
            }
            // Reading the status sends the request; non-2xx replies read the error stream, which
            // may be null and then gives an empty body.
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // A body starting with "<" is an HTML page, not JSON.
            if (code !in 200..299 || text.isBlank() || text.startsWith("<")) null
            else JSONObject(text)
        } catch (e: Exception) { null }
    }

    /** Form-encoded POST; returns the parsed JSON reply or null on any error. */
    fun postForm(url: String, fields: Map<String, String>): JSONObject? {
        return try {
            // Keys and values are percent-encoded, so "q" to "a b" becomes "q=a+b".
            val body = fields.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            c.outputStream.use { it.write(body.toByteArray()) }
            // A status of 400 or above makes inputStream throw, and a non-JSON body throws while
            // parsing; both end as null.
            c.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) { null }
    }

    /** Fire-and-forget JSON POST; failure is tolerated. */
    fun postJson(url: String, json: String) {
        try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            c.outputStream.use { it.write(json.toByteArray()) }
            // Touching inputStream completes the exchange; an error status throws here and is
            // ignored.
            c.inputStream?.close(); c.disconnect()
        } catch (e: Exception) { }
    }

    /** Download an image, following redirects; null on any error. */
    fun loadBitmap(url: String): Bitmap? {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = true
            }
            // decodeStream gives null when the bytes are not a decodable image.
            c.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) { null }
    }
}
