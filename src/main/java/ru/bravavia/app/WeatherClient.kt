package ru.bravavia.app

import java.util.Locale
import org.json.JSONObject

/**
 * Weather lookup. Two modes:
 *  • "meteo": real conditions from api.open-meteo.com via coordinates
 *  • "clock": no coordinates — only the local clock decides day or night.
 */
object WeatherClient {

    data class Report(
        val source: String,            // "meteo" | "clock"
        val raining: Boolean,
        val snowing: Boolean,
        val foggy: Boolean,
        val stormy: Boolean,
        val cloudy: Boolean,
        val night: Boolean,
        val tempC: Double?,
        val feelsC: Double?,
        val humidity: Double?,         // percent
        val windMs: Double?,           // m/s
        val cloudCover: Double?,       // percent
        val tempMaxC: Double?,
        val tempMinC: Double?,
        val precipMm: Double,
        val place: String,             // reverse geocoded "city"; "" when unknown
        val lat: Double?,
        val lon: Double?,
        val label: String,             // i18n key suffix: "rain_night", "storm", "night", …
    ) {
        /**
         * Flags are concatenated in a fixed order, so rain at night gives "rn" and a calm day
         * gives "".
         */
        fun family(): String = listOf(
            if (raining) "r" else "", if (snowing) "s" else "", if (stormy) "t" else "",
            if (foggy) "f" else "", if (cloudy) "c" else "", if (night) "n" else "",
        ).joinToString("")

        fun toMood() = ColorEngine.Mood(raining, snowing, foggy, stormy, cloudy, night)
    }

    /** Clock-only fallback — no network, no coordinates. */
    fun clock(): Report {
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Day runs from 06:00 through 19:59 local time; every other hour is night.
        val night = !(h >= 6 && h < 20)
        return Report(
            "clock", false, false, false, false, false, night,
            null, null, null, null, null, null, null, 0.0, "", null, null,
            label = if (night) "night" else "day",
        )
    }

    /** One-shot real-weather fetch. Returns null when the request fails. */
    fun fetch(lat: Double, lon: Double): Report? {
        val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
            "&current=weather_code,is_day,precipitation,cloud_cover,temperature_2m,apparent_temperature,relative_humidity_2m,wind_speed_10m,wind_direction_10m" +
            "&daily=weather_code,precipitation_sum,temperature_2m_max,temperature_2m_min,sunrise,sunset" +
            "&wind_speed_unit=ms&timezone=auto&forecast_days=1"
        val data = Api.getJson(url, 10_000) ?: return null
        // Missing blocks become empty objects, so every opt* read below falls back to 0 or its
        // default instead of throwing.
        val cur = data.optJSONObject("current") ?: JSONObject()
        val daily = data.optJSONObject("daily") ?: JSONObject()

        val wmo = cur.optInt("weather_code")
        // When the daily array is absent, the current code stands in, so one code is checked twice
        // instead of reading a default of 0.
        val wdaily = daily.optJSONArray("weather_code")?.optInt(0) ?: wmo
        val pmm = daily.optJSONArray("precipitation_sum")?.optDouble(0) ?: cur.optDouble("precipitation", 0.0)

        // A daily precipitation sum of 0.4 mm or more marks rain even when both weather codes are
        // dry.
        val rain = isRain(wmo) || isRain(wdaily) || pmm >= 0.4
        val snow = isSnow(wmo) || isSnow(wdaily)
        val fog = wmo == 45 || wmo == 48
        val storm = wmo in 95..99 || wdaily in 95..99
        // Cloudiness is only reported on dry days, so rain or snow always hides it. Either codes
        // 2–3 or a cloud cover of 70 % or more counts as cloudy.
        val clouds = !rain && !snow && (wmo in 2..3 || cur.optInt("cloud_cover") >= 70)

        // Daylight: the API's sunrise/sunset wins when both parse; otherwise is_day decides.
        var night = cur.optInt("is_day") == 0
        val sr = daily.optJSONArray("sunrise")?.optString(0)
        val ss = daily.optJSONArray("sunset")?.optString(0)
        if (!sr.isNullOrBlank() && !ss.isNullOrBlank()) {
            val rise = parseLocalMillis(sr)
            val set = parseLocalMillis(ss)
            if (rise != null && set != null) {
                val now = System.currentTimeMillis()
                // Night covers the time before sunrise and from the sunset instant onward. Both
                // are compared against the device clock.
                night = now < rise || now >= set
            }
        }

        // Order is priority: storm beats snow, snow beats rain, and fog and clouds never carry a
        // night variant.
        val label = when {
            storm -> if (night) "storm_night" else "storm"
            snow -> if (night) "snow_night" else "snow"
            rain && !snow -> if (night) "rain_night" else "rain"
            fog -> "fog"
            night -> "night"
            clouds -> "clouds"
            else -> "clear"
        }

        return Report(
            source = "meteo",
            raining = rain && !snow,
            snowing = snow,
            foggy = fog,
            stormy = storm,
            cloudy = clouds,
            night = night,
            tempC = num(cur, "temperature_2m"),
            feelsC = num(cur, "apparent_temperature"),
            humidity = num(cur, "relative_humidity_2m"),
            windMs = num(cur, "wind_speed_10m"),
            cloudCover = num(cur, "cloud_cover"),
            tempMaxC = daily.optJSONArray("temperature_2m_max")?.let { if (it.length() > 0) it.optDouble(0) else null },
            tempMinC = daily.optJSONArray("temperature_2m_min")?.let { if (it.length() > 0) it.optDouble(0) else null },
            precipMm = pmm,
            place = "",
            lat = lat,
            lon = lon,
            label = label,
        )
    }

    /**
     * Reverse-geocodes coordinates → a readable place name via BigDataCloud.
     * Prefers the city; falls back to the locality, the wider administrative
     * area, then the country. Empty string when the request fails.
     */
    fun reversePlace(lat: Double, lon: Double, lang: String): String {
        // Every language other than "en" gets Russian place names.
        val loc = if (lang == "en") "en" else "ru"
        val url = "https://api.bigdatacloud.net/data/reverse-geocode-client?" +
            "latitude=$lat&longitude=$lon&localityLanguage=$loc"
        val d = Api.getJson(url) ?: return ""
        val city = d.optString("city")
        val place = if (city.isNotBlank()) city else d.optString("locality").ifBlank {
            d.optString("principalSubdivision").ifBlank { d.optString("countryName") }
        }
        return place.trim()
    }

    /**
     * Compact status-chip line: place and weather title, followed for live
     * Open-Meteo reports by temperature, precipitation, humidity and wind.
     * Units are localized via the pack's `weather.*` keys.
     */
    fun formatLine(r: Report, lang: String): String {
        val parts = mutableListOf<String>()
        if (r.place.isNotBlank()) parts.add(r.place.uppercase())
        val title = weatherTitle(r, lang)
        if (title.isNotBlank()) parts.add(title)
        if (r.source == "meteo") {
            r.tempC?.let { parts.add(formatTemp(it)) }
            // A zero precipitation amount is left out of the line.
            r.precipMm.takeIf { it > 0.0 }?.let {
                parts.add(formatMm(it) + I18n.t(lang, "weather.mm"))
            }
            // Humidity is rounded to a whole percent, e.g. 63.6 → "64%".
            r.humidity?.let { parts.add(kotlin.math.round(it).toInt().toString() + "%") }
            r.windMs?.let { parts.add(formatMm(it) + I18n.t(lang, "weather.ms")) }
        }
        return parts.joinToString(" · ")
    }

    /**
     * Localized weather-state title from the `weather.<label>` key; the
     * upper-cased label when no translation exists.
     */
    fun weatherTitle(r: Report, lang: String): String {
        val labelKey = "weather." + r.label
        val localized = I18n.t(lang, labelKey)
        // A result equal to the key itself is treated as an absent translation.
        return if (localized != labelKey) localized else r.label.uppercase()
    }

    /**
     * Whether the status-chip weather prefix may be shown: a non-calm state from
     * a live Open-Meteo report, or night from the clock-only fallback.
     */
    fun chipVisible(r: Report?): Boolean {
        val rep = r ?: return false
        if (!(rep.raining || rep.snowing || rep.night || rep.foggy || rep.stormy || rep.cloudy)) return false
        // Clear and day labels never show the chip, even if a flag above was set.
        if (rep.label == "clear" || rep.label == "day") return false
        // For any source other than "meteo", the chip shows only for a clock-based night.
        if (rep.source != "meteo") return rep.source == "clock" && rep.night
        return true
    }

    /**
     * Returns null for a missing key, a JSON null or a non-numeric value (NaN), so the chip simply
     * omits it.
     */
    private fun num(o: JSONObject, k: String): Double? =
        if (o.has(k) && !o.isNull(k)) o.optDouble(k).takeIf { !it.isNaN() } else null

    /**
     * Parses a sunrise/sunset timestamp into epoch millis. Values with an offset
     * ("Z", "+hh:mm") or longer than 19 characters go through OffsetDateTime;
     * bare local timestamps are taken in the device's zone. Null when unparseable.
     */
    private fun parseLocalMillis(raw: String): Long? = runCatching {
        // Plain local stamps such as "yyyy-MM-ddTHH:mm" are 16 characters and go to LocalDateTime.
        // A trailing offset pushes the length past 19 or adds "Z"/"+", which routes the value to
        // OffsetDateTime.
        if (raw.endsWith("Z") || raw.contains("+") || raw.length > 19) {
            java.time.OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } else {
            java.time.LocalDateTime.parse(raw).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
    }.getOrNull()

    // WMO codes: drizzle/rain 51–67, showers 80–82, thunderstorm 95–99.
    private fun isRain(code: Int): Boolean = code in 51..67 || code in 80..82 || code in 95..99

    // WMO codes: snowfall 71–77, snow showers 85–86.
    private fun isSnow(code: Int): Boolean = code in 71..77 || code in 85..86

    private fun formatTemp(c: Double): String {
        val n = kotlin.math.round(c).toInt()
        // Only positive values get a sign: 2.6 → "+3°", 0.2 → "0°", -3.4 → "-3°".
        return (if (n > 0) "+" else "") + n + "°"
    }

    private fun formatMm(mm: Double): String {
        // Values of 10 or more are whole numbers, e.g. 12.4 → "12". Smaller values keep one
        // decimal, e.g. 3.46 → "3.5", and a trailing ".0" is dropped, e.g. 2.04 → "2". Locale.US
        // keeps the dot as the separator.
        if (mm >= 10.0) return kotlin.math.round(mm).toInt().toString()
        return String.format(Locale.US, "%.1f", mm).removeSuffix(".0")
    }
}
