/*
 * Stand-in for the servers the app calls, none of which can be had here: its radio site
 * (https://radio.example and https://radio-site.example: now-playing, covers, live streams, clips,
 * the palette cache and the build versions), Open-Meteo's forecast (https://api.open-meteo.com) and
 * BigDataCloud's reverse geocoding (https://api.bigdatacloud.net). Written from the app's calls
 * alone; every answer is computed from the request and the server's own state (a playlist per
 * station that moves on with time, covers drawn from the title, clips kept under new tokens,
 * palettes kept per visitor, open streams counted as listeners, weather and places from the
 * coordinates and the clock).
 *
 * It runs on 127.0.0.1 at a free port, and pointAppHere() sends the app's four https hosts to it,
 * so the app's own addresses stay as they are.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object StandIn {
    private const val PORT_KEY = "standin.port"
    val HOSTS = setOf("radio.example", "radio-site.example", "api.open-meteo.com", "api.bigdatacloud.net")

    /** The radio site's stations, as its streams are mounted. */
    private val mounts = listOf("rndm", "warp", "boc", "utah", "110", "dnbass")
    private const val TRACK_MS = 180_000L
    private val words = listOf("Night", "Static", "Harbour", "Violet", "Engine", "Paper", "Signal", "Winter",
        "Glass", "Orbit", "Velvet", "Motor", "Lantern", "Delta", "Cedar", "Neon", "Quiet", "Echo")

    private val clips = ConcurrentHashMap<String, JSONObject>()
    private val palettes = ConcurrentHashMap<String, JSONObject>()
    private val listeners = ConcurrentHashMap<String, AtomicInteger>()
    private val nextClip = AtomicInteger(1)

    /** Starts the server once per JVM (each Robolectric sandbox shares it through a system property); returns its port. */
    @Synchronized fun start(): Int {
        System.getProperty(PORT_KEY)?.let { return it.toInt() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex -> runCatching { route(ex) }.onFailure { ex.close() } }
        server.start()
        System.setProperty(PORT_KEY, server.address.port.toString())
        return server.address.port
    }

    /** Sends https requests for the app's hosts to this server, same path and query; other hosts are unreachable here. */
    @Synchronized fun pointAppHere() {
        start()
        if (System.getProperty("$PORT_KEY.routed") != null) return
        System.setProperty("$PORT_KEY.routed", "1")
        val toHere = object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection {
                if (u.host !in HOSTS) throw IOException("no route to ${u.host} here")
                return URL("http://127.0.0.1:${System.getProperty(PORT_KEY)}${u.file}").openConnection()
            }
        }
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") toHere else null }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = params(ex.requestURI.rawQuery) + if (ex.requestMethod == "POST") params(String(ex.requestBody.readBytes())) else emptyMap()
        when {
            path == "/nowplaying.php" -> json(ex, nowPlaying(q["sid"]?.toIntOrNull() ?: 0))
            path == "/cover.php" -> png(ex, cover(q["k"] ?: q["sid"] ?: ""))
            path.startsWith("/live/") -> stream(ex, path.removePrefix("/live/"))
            path == "/share-clip.php" && ex.requestMethod == "POST" -> json(ex, storeClip(q))
            path == "/clip.php" -> json(ex, clips[q["t"]]?.let { JSONObject(it.toString()).put("ok", true) } ?: JSONObject().put("ok", false))
            path.startsWith("/clip/") -> clipAudio(ex, path.removePrefix("/clip/"))
            path == "/palette-cache.php" -> json(ex, palette(q["uid"] ?: ""))
            path == "/downloads-version.json" -> json(ex, JSONObject().put("windows", "1.5.2").put("macos", "1.5.1").put("android", "1.3.0"))
            path == "/v1/forecast" -> json(ex, forecast(q["latitude"]!!.toDouble(), q["longitude"]!!.toDouble()))
            path == "/data/reverse-geocode-client" -> json(ex, place(q["latitude"]!!.toDouble(), q["longitude"]!!.toDouble(), q["localityLanguage"] ?: "en"))
            else -> notFound(ex)
        }
    }

    // ----- now playing: a playlist per station that moves on every TRACK_MS -----
    private fun title(sid: Int, slot: Long): String {
        fun w(i: Long) = words[Math.floorMod(i, words.size.toLong()).toInt()]
        val n = sid * 7L + slot
        return "${w(n * 5)} ${w(n * 3 + sid)} - ${w(n * 11 + 2)} ${w(n + sid * 4 + 1)}"
    }

    private fun nowPlaying(sid: Int): JSONObject {
        val mount = mounts.getOrNull(sid - 1) ?: return JSONObject().put("streamstatus", 0)
        val t = title(sid, System.currentTimeMillis() / TRACK_MS)
        return JSONObject().put("songtitle", t).put("streamstatus", 1)
            .put("currentlisteners", listeners[mount]?.get() ?: 0)
            .put("cover", "/cover.php?sid=$sid&k=" + java.net.URLEncoder.encode(t, "UTF-8"))
    }

    // ----- covers: a field and a disc in two hues taken from the title -----
    private fun cover(key: String): ByteArray {
        val h = key.hashCode()
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val field = java.awt.Color.HSBtoRGB(Math.floorMod(h, 360) / 360f, 0.75f, 0.85f)
        val disc = java.awt.Color.HSBtoRGB(Math.floorMod(h / 360 + 150, 360) / 360f, 0.8f, 0.45f)
        for (y in 0 until 96) for (x in 0 until 96)
            img.setRGB(x, y, if ((x - 48) * (x - 48) + (y - 48) * (y - 48) < 24 * 24) disc else field)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ----- audio: 44.1 kHz stereo 16-bit PCM WAV, a tone per station, endless for live -----
    private fun wavHeader(dataBytes: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((if (dataBytes < 0) 0xFFFFFFFFL else dataBytes + 36).toInt())
        put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(2); putInt(44100); putInt(44100 * 4); putShort(4); putShort(16)
        put("data".toByteArray()); putInt((if (dataBytes < 0) 0xFFFFFFFFL else dataBytes).toInt())
    }.array()

    private fun tone(out: OutputStream, hz: Double, frames: Long) {
        val chunk = ByteBuffer.allocate(4096 * 4).order(ByteOrder.LITTLE_ENDIAN)
        var i = 0L
        while (frames < 0 || i < frames) {
            chunk.clear()
            repeat(4096) {
                // The tone with its first harmonics and a little noise, so that it sounds (and looks) like audio.
                val t = 2 * PI * hz * i++ / 44100
                val v = ((sin(t) + sin(2 * t) / 2 + sin(3 * t) / 3 + sin(4 * t) / 4 + (Math.random() - 0.5) / 20) * 6000).toInt().toShort()
                chunk.putShort(v); chunk.putShort(v)
            }
            out.write(chunk.array())
        }
    }

    private fun stream(ex: HttpExchange, mount: String) {
        val idx = mounts.indexOf(mount)
        if (idx < 0) return notFound(ex)
        val count = listeners.getOrPut(mount) { AtomicInteger() }
        count.incrementAndGet()
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.sendResponseHeaders(200, 0)
        try { ex.responseBody.use { it.write(wavHeader(-1)); tone(it, 220.0 * (idx + 1), -1) } }
        catch (e: IOException) { /* the listener went away */ }
        finally { count.decrementAndGet() }
    }

    // ----- clips: stored under new tokens, played back as a short tone from their title -----
    private fun storeClip(f: Map<String, String>): JSONObject {
        val sid = mounts.indexOf(f["mount"]) + 1
        if (sid == 0) return JSONObject().put("ok", false)
        val token = "c" + Integer.toString(nextClip.getAndIncrement() * 7919 + sid, 36)
        clips[token] = JSONObject().put("url", "/clip/$token").put("artist", f["artist"] ?: "").put("title", f["title"] ?: "")
        val colors = listOf("bg", "fg").filter { f[it]?.matches(Regex("[0-9a-f]{6}")) == true }.joinToString("") { "&$it=${f[it]}" }
        return JSONObject().put("ok", true).put("url", "https://radio.example/?sid=$sid$colors&clip=$token")
    }

    private fun clipAudio(ex: HttpExchange, token: String) {
        val clip = clips[token] ?: return notFound(ex)
        val frames = 44100L * 20
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.sendResponseHeaders(200, 44 + frames * 4)
        runCatching { ex.responseBody.use { it.write(wavHeader(frames * 4)); tone(it, 300.0 + Math.floorMod(clip.optString("title").hashCode(), 400), frames) } }
    }

    // ----- palette cache: six pairs and a seed derived from the visitor, kept per visitor -----
    private fun palette(uid: String): JSONObject = palettes.getOrPut(uid) {
        val seed = uid.hashCode().toLong() and 0xFFFFFFFFL
        val colors = JSONArray()
        for (i in 0 until 6) {
            val bg = java.awt.Color.HSBtoRGB(((seed % 360 + i * 60) % 360) / 360f, 0.7f, if (i % 2 == 0) 0.9f else 0.35f)
            colors.put(JSONObject().put("bg", hex(bg)).put("fg", if (i % 2 == 0) "#141414" else "#f3ecd9"))
        }
        JSONObject().put("ok", true).put("colors", colors).put("seed", seed)
    }

    private fun hex(rgb: Int) = "#%06x".format(rgb and 0xFFFFFF)

    // ----- weather from the coordinates and the clock -----
    private fun forecast(lat: Double, lon: Double): JSONObject {
        val now = Instant.ofEpochMilli(System.currentTimeMillis())
        val day = now.atOffset(ZoneOffset.UTC).toLocalDate()
        // Sunrise and sunset at 06:00 and 18:00 local solar time, written in UTC.
        val noon = day.atStartOfDay(ZoneOffset.UTC).toInstant().plusSeconds(((12 - lon / 15) * 3600).toLong())
        val rise = noon.minusSeconds(6 * 3600); val set = noon.plusSeconds(6 * 3600)
        val isDay = now >= rise && now < set
        val codes = listOf(0, 1, 2, 3, 45, 61, 63, 71, 80, 95)
        // The code comes from the coordinates alone, so a place always gets the same weather,
        // unlike Open-Meteo, which reports the forecast.
        val code = codes[Math.floorMod((lat * 10).toInt() * 31 + (lon * 10).toInt(), codes.size)]
        val wet = code in 51..67 || code in 80..82 || code >= 95
        val temp = 24 - abs(lat) * 0.45 + if (isDay) 3 else -3
        val cur = JSONObject().put("weather_code", code).put("is_day", if (isDay) 1 else 0)
            .put("precipitation", if (wet) 1.2 else 0.0).put("cloud_cover", if (code in 2..3 || wet) 85 else 10)
            .put("temperature_2m", round1(temp)).put("apparent_temperature", round1(temp - 2))
            .put("relative_humidity_2m", if (wet) 88 else 55).put("wind_speed_10m", round1(2 + abs(lon) % 7))
            .put("wind_direction_10m", Math.floorMod(lon.toInt() * 7, 360))
        val daily = JSONObject().put("weather_code", JSONArray().put(code))
            .put("precipitation_sum", JSONArray().put(if (wet) 4.5 else 0.0))
            .put("temperature_2m_max", JSONArray().put(round1(temp + 4))).put("temperature_2m_min", JSONArray().put(round1(temp - 6)))
            .put("sunrise", JSONArray().put(rise.toString())).put("sunset", JSONArray().put(set.toString()))
        return JSONObject().put("latitude", lat).put("longitude", lon).put("current", cur).put("daily", daily)
    }

    private fun round1(v: Double) = Math.round(v * 10) / 10.0

    private class City(val lat: Double, val lon: Double, val en: String, val ru: String, val countryEn: String, val countryRu: String)
    private val cities = listOf(
        City(55.76, 37.62, "Moscow", "Москва", "Russia", "Россия"),
        City(59.94, 30.31, "Saint Petersburg", "Санкт-Петербург", "Russia", "Россия"),
        City(55.03, 82.92, "Novosibirsk", "Новосибирск", "Russia", "Россия"),
        City(51.51, -0.13, "London", "Лондон", "United Kingdom", "Великобритания"),
        City(52.52, 13.40, "Berlin", "Берлин", "Germany", "Германия"),
        City(40.71, -74.01, "New York", "Нью-Йорк", "United States", "США"),
    )

    private fun place(lat: Double, lon: Double, lang: String): JSONObject {
        /**
         * Any point gets the nearest of these six cities however far away it is, unlike
         * BigDataCloud, which names the locality at the point.
         */
        val c = cities.minBy { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }
        val ru = lang == "ru"
        return JSONObject().put("latitude", lat).put("longitude", lon).put("city", if (ru) c.ru else c.en)
            .put("locality", if (ru) c.ru else c.en).put("countryName", if (ru) c.countryRu else c.countryEn)
    }

    // ----- plumbing -----
    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun notFound(ex: HttpExchange) { ex.sendResponseHeaders(404, -1); ex.close() }

    private fun json(ex: HttpExchange, body: JSONObject) = send(ex, "application/json", body.toString().toByteArray())
    private fun png(ex: HttpExchange, body: ByteArray) = send(ex, "image/png", body)

    private fun send(ex: HttpExchange, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
