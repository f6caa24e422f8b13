package ru.bravavia.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Current song title read from [urlStr] with one GET. Null on any failure
 *  or a blank body. */
suspend fun fetchCurrentSong(urlStr: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        // Each timeout is five seconds, so a stalled server yields null after at most about ten
        // seconds in total.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.requestMethod = "GET"
        // A body of only whitespace trims to empty and returns null, the same as a failed request.
        conn.inputStream.bufferedReader().use { it.readText().trim() }.ifEmpty { null }
    }.getOrNull()
}
