/*
 * Loads and saves the app's settings in one private SharedPreferences file. Most values sit in a
 * single JSON string, while volume, coverColors and shareNoDownload are also written as separate
 * keys. load builds a Bag from those separate keys, lets the JSON overwrite them, then normalises
 * language and visitor id. save writes the JSON and the separate keys back in one edit.
 */
package ru.bravavia.app

import android.content.Context
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONObject

/** Сохранение состояния на телефоне: базовые настройки + JSON-набор веб-интерфейса. */
object PrefsStore {
    private const val FILE = "rndmfm"
    private const val BLOB = "webPrefs"

    data class Bag(
        var volume: Int = 100,
        var lang: String? = null,
        var randomColors: Boolean = true,
        var weatherColors: Boolean = true,
        var paletteSeed: Long = 0,
        var stationColors: MutableMap<Int, ColorPair> = mutableMapOf(),
        var lastStation: Int? = null,
        var openLast: Boolean = false,
        var trackInTitle: Boolean = true,
        var visualAuto: Boolean = false,
        var visualAutoSec: Int = 40,
        var visualScene: String = "liquid",
        var shareNoDownload: Boolean = true,
        var coverColors: Boolean = false,
        var visitorId: String = "",
        var loudLab: String = "flat",
    )

    fun load(context: Context): Bag {
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        /**
         * The separate keys act as a fallback when the blob is missing or cannot be parsed.
         */
        val bag = Bag(
            volume = sp.getInt("volume", 100).coerceIn(0, 100),
            coverColors = sp.getBoolean("coverColors", false),
            shareNoDownload = sp.getBoolean("shareNoDownload", true),
        )
        val json = sp.getString(BLOB, null)
        if (!json.isNullOrBlank()) {
            // A malformed blob throws here and the error is swallowed. Fields assigned before the
            // failure keep their new values, and the rest keep their defaults.
            runCatching {
                val o = JSONObject(json)
                if (o.has("volume")) bag.volume = o.optInt("volume", bag.volume).coerceIn(0, 100)
                if (o.has("lang") && !o.isNull("lang")) bag.lang = o.optString("lang")
                // Unlike volume and the two flags below, these fields fall back to fixed defaults
                // rather than the separate keys.
                bag.randomColors = o.optBoolean("randomColors", true)
                bag.weatherColors = o.optBoolean("weatherColors", true)
                bag.paletteSeed = o.optLong("paletteSeed", 0)
                // isNull is also true when the key is absent, so an old blob without lastStation
                // yields null.
                bag.lastStation = if (o.isNull("lastStation")) null else o.optInt("lastStation")
                bag.openLast = o.optBoolean("openLast", false)
                bag.trackInTitle = o.optBoolean("trackInTitle", true)
                bag.visualAuto = o.optBoolean("visualAuto", false)
                // Out-of-range values are clamped, so 5 becomes 10 and 300 becomes 120.
                bag.visualAutoSec = o.optInt("visualAutoSec", 40).coerceIn(10, 120)
                bag.visualScene = o.optString("visualScene", "liquid")
                bag.shareNoDownload = o.optBoolean("shareNoDownload", bag.shareNoDownload)
                bag.coverColors = o.optBoolean("coverColors", bag.coverColors)
                bag.visitorId = o.optString("visitorId", "")
                val sc = o.optJSONObject("stationColors")
                // An entry is kept only if its key parses as an Int and both colours have at least
                // 7 characters. A missing colour reads as "" and drops the entry.
                sc?.keys()?.forEach { k ->
                    val v = sc.optJSONObject(k) ?: return@forEach
                    val bg = v.optString("bg")
                    val fg = v.optString("fg")
                    k.toIntOrNull()?.let { id ->
                        if (bg.length >= 7 && fg.length >= 7) bag.stationColors[id] = ColorPair(bg, fg)
                    }
                }
            }
        }
        // Флаг звуковой лаборатории здесь всегда flat.
        bag.loudLab = "flat"
        /**
         * Any other value, including null, is replaced from the device locale: a language starting
         * with "ru" gives "ru", and everything else gives "en".
         */
        if (bag.lang != "ru" && bag.lang != "en") {
            val loc = Locale.getDefault().language.lowercase()
            bag.lang = if (loc.startsWith("ru")) "ru" else "en"
        }
        /**
         * The regenerated id is only kept in this Bag and reaches storage on the next save.
         */
        if (bag.visitorId.length < 16) bag.visitorId = newVisitorId()
        return bag
    }

    fun save(context: Context, bag: Bag) {
        val colors = JSONObject()
        // JSON keys must be strings, and load turns them back into Ints with toIntOrNull.
        bag.stationColors.forEach { (id, c) -> colors.put(id.toString(), JSONObject().put("bg", c.bg).put("fg", c.fg)) }
        val blob = JSONObject()
            .put("volume", bag.volume)
            .put("lang", bag.lang)
            .put("randomColors", bag.randomColors)
            .put("weatherColors", bag.weatherColors)
            .put("paletteSeed", bag.paletteSeed)
            .put("lastStation", bag.lastStation ?: JSONObject.NULL)
            .put("openLast", bag.openLast)
            .put("trackInTitle", bag.trackInTitle)
            .put("visualAuto", bag.visualAuto)
            .put("visualAutoSec", bag.visualAutoSec)
            .put("visualScene", bag.visualScene)
            .put("shareNoDownload", bag.shareNoDownload)
            .put("coverColors", bag.coverColors)
            .put("visitorId", bag.visitorId)
            .put("stationColors", colors)
        // apply stores the values in memory at once and writes them to disk in the background.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(BLOB, blob.toString())
            .putInt("volume", bag.volume)
            .putBoolean("coverColors", bag.coverColors)
            .putBoolean("shareNoDownload", bag.shareNoDownload)
            .putString("loudLab", bag.loudLab)
            .apply()
    }

    /**
     * Each of the 16 random bytes becomes two lowercase hex digits, so the id is 32 characters
     * long and passes the length check in load.
     */
    private fun newVisitorId(): String =
        ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
