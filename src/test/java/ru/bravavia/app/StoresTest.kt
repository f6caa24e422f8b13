/*
 * Checks how settings are saved and read back, how the loudness keys are kept, how weather is
 * fetched and shown, how links change the radio model, and how the spectrum tap handles PCM. The
 * weather test first sends the app's https calls to the local StandIn server, so its answers
 * depend on the coordinates and the clock. The link test keeps one radio across all its links, so
 * each later check depends on the station picked before it.
 */
package ru.bravavia.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandIn

/** The rules the jobs rest on that need the phone: settings, weather, links, the spectrum. */
class StoresTest : AppTest() {
    /**
     * Saves a full bag and loads it back: every field survives except loudLab, which the test
     * expects to read back as "flat" after "agc" was set.
     */
    @Test fun prefsRoundTripAndClampWhatTheyLoad() {
        val bag = PrefsStore.load(context).apply {
            volume = 35; lang = "ru"; randomColors = false; weatherColors = false; paletteSeed = 4000000000L
            stationColors[2] = ColorPair("#112233", "#ddeeff"); lastStation = 4; openLast = true; trackInTitle = false
            visualAuto = true; visualAutoSec = 90; visualScene = "haze"; shareNoDownload = false; coverColors = true; loudLab = "agc"
        }
        PrefsStore.save(context, bag)
        assertEquals(bag.copy(loudLab = "flat"), PrefsStore.load(context))

        // Raw JSON under "webPrefs" with bad values. Volume 150 loads as 100, visualAutoSec 5 as
        // 10 and "de" as "en". A short visitorId is replaced by a 32-character one. Both colour
        // entries are dropped: one for its non-numeric key, one for its three-digit hex.
        val blob = JSONObject().put("volume", 150).put("visualAutoSec", 5).put("lang", "de").put("visitorId", "short")
            .put("stationColors", JSONObject().put("x", JSONObject().put("bg", "#000000").put("fg", "#ffffff"))
                .put("3", JSONObject().put("bg", "#000").put("fg", "#ffffff")))
        LoudnessStore.prefs(context).edit().putString("webPrefs", blob.toString()).commit()
        val loaded = PrefsStore.load(context)
        assertEquals(100, loaded.volume)
        assertEquals(10, loaded.visualAutoSec)
        assertEquals("en", loaded.lang)
        assertEquals(32, loaded.visitorId.length)
        assertTrue(loaded.stationColors.isEmpty())
        // When the JSON cannot be parsed, load still returns the separate "volume" int, 60,
        // instead of failing.
        LoudnessStore.prefs(context).edit().putString("webPrefs", "{\"volume\":20,\"visualAutoSec\":\"oops").putInt("volume", 60).commit()
        assertEquals(60, PrefsStore.load(context).volume)
    }

    /**
     * Known modes such as "trim8" are kept, and anything else, whether set or written directly,
     * reads as "flat"; volume reads clamp 180 to 100, and -5 is stored as 0.
     */
    @Test fun loudnessStoreKeepsOnlyKnownModesAndClampsTheVolume() {
        LoudnessStore.setLab(context, "trim8")
        assertEquals("trim8", LoudnessStore.lab(context))
        LoudnessStore.setLab(context, "loud")
        assertEquals("flat", LoudnessStore.lab(context))
        LoudnessStore.prefs(context).edit().putString(LoudnessStore.KEY_LAB, "boost").putInt(LoudnessStore.KEY_VOLUME, 180).commit()
        assertEquals("flat", LoudnessStore.lab(context))
        assertEquals(100, LoudnessStore.volume(context))
        LoudnessStore.setVolume(context, -5)
        assertEquals(0, LoudnessStore.volume(context))
        assertFalse(LoudnessStore.coverMatch(context))
        assertTrue(LoudnessStore.noDownload(context))
    }

    /**
     * Builds a report with fixed numbers. The expected line below rounds 2.6 to +3°, 12.4 to 12,
     * 63.6 to 64% and 3.46 to 3.5, and upper-cases Berlin.
     */
    private fun report(source: String, label: String, night: Boolean = false, rain: Boolean = false) = WeatherClient.Report(
        source, rain, false, false, false, false, night, 2.6, 1.0, 63.6, 3.46, 20.0, 5.0, -1.0, if (rain) 12.4 else 0.0,
        "Berlin", 52.5, 13.4, label)

    @Test fun weatherComesFromTheServerAndShowsOnlyWhenItIsNotCalm() {
        StandIn.pointAppHere()
        val w = WeatherClient.fetch(51.5, -0.1)!!
        assertEquals("meteo", w.source)
        assertEquals(51.5 to -0.1, w.lat to w.lon)
        assertTrue(w.label in listOf("clear", "clouds", "fog", "night", "rain", "rain_night", "snow", "snow_night", "storm", "storm_night"))
        assertEquals("Лондон", WeatherClient.reversePlace(51.5, -0.1, "fr"))
        assertEquals("London", WeatherClient.reversePlace(51.5, -0.1, "en"))

        // The chip hides on calm meteo weather and shows on rain. It shows a night report from
        // "clock" but not from an unknown source, and hides when there is no report.
        assertFalse(WeatherClient.chipVisible(report("meteo", "clear")))
        assertTrue(WeatherClient.chipVisible(report("meteo", "rain", rain = true)))
        assertTrue(WeatherClient.chipVisible(report("clock", "night", night = true)))
        assertFalse(WeatherClient.chipVisible(report("other", "night", night = true)))
        assertFalse(WeatherClient.chipVisible(null))
        assertEquals("BERLIN · ${I18n.t("en", "weather.rain")} · +3° · 12${I18n.t("en", "weather.mm")} · 64% · 3.5${I18n.t("en", "weather.ms")}",
            WeatherClient.formatLine(report("meteo", "rain", rain = true), "en"))
        // A label with no known title comes back upper-cased.
        assertEquals("HAIL", WeatherClient.weatherTitle(report("meteo", "hail"), "en"))
    }

    @Test fun linksOfEveryFormSetTheModelAndBadOnesChangeNothing() {
        val radio = Host.launch().radio
        // This link sets station 2, the forest scene and the visual view, and its bare hex colours
        // are stored with a leading #.
        radio.openLink(Uri.parse("https://radio.example/s/2f?bg=abcdef&fg=012345"))
        assertEquals(Triple(2, "forest", true), Triple(radio.selectedId, radio.prefs.visualScene, radio.visualOpen))
        assertEquals(ColorPair("#abcdef", "#012345"), radio.prefs.stationColors[2])
        // A share link by name selects station 6 for DNBASS.
        radio.openLink(Uri.parse("https://radio.example/share/DNBASS"))
        assertEquals(6, radio.selectedId)
        // In query form, sid picks the station, fx the scene, and apps=1 opens the apps panel.
        radio.openLink(Uri.parse("https://radio.example/?sid=3&v=1&fx=picnic&apps=1"))
        assertEquals(Triple(3, "picnic", true), Triple(radio.selectedId, radio.prefs.visualScene, radio.appsOpen))

        // Copies the colour map so that later changes to the model's map cannot alter this
        // snapshot.
        val before = radio.prefs.copy(stationColors = radio.prefs.stationColors.toMutableMap())
        // The bad bg leaves the colours as they were, while sid=4 still selects station 4, which
        // the loop below relies on.
        radio.openLink(Uri.parse("https://radio.example/?sid=4&bg=zzzzzz&fg=ffffff"))
        assertEquals(before.stationColors, radio.prefs.stationColors)
        // Each of these links must be rejected whole, keeping station 4 and the colours.
        for (bad in listOf("https://radio.example/s/9l?bg=111111&fg=eeeeee", "https://radio.example/?sid=42&bg=111111&fg=eeeeee",
                "https://radio.example/share/nope", "https://radio.example/s/2x")) {
            radio.openLink(Uri.parse(bad))
            assertEquals(bad, 4, radio.selectedId)
            assertEquals(bad, before.stationColors, radio.prefs.stationColors)
        }
    }

    @Test fun theSpectrumTapPassesTheAudioAndFindsTheTone() {
        // Starts from a not-live payload, so the checks below prove that the tap wrote a new one.
        SpectrumBus.payload = "{\"live\":false}"
        val tap = SpectrumTap()
        tap.configure(AudioProcessor.AudioFormat(44100, 2, C.ENCODING_PCM_16BIT))
        // The new format only applies after flush, as with media3 processors.
        tap.flush()
        val pcm = ByteBuffer.allocateDirect(2048 * 4).order(ByteOrder.LITTLE_ENDIAN)
        // A 1 kHz tone with two harmonics and some noise, as an instrument would sound.
        val noise = java.util.Random(1)
        for (i in 0 until 2048) {
            val t = 2 * PI * 1000 * i / 44100
            val v = ((sin(t) + sin(2 * t) / 2 + sin(3 * t) / 3) * 9000 + noise.nextGaussian() * 800).toInt().toShort()
            pcm.putShort(v); pcm.putShort(v)
        }
        pcm.flip()
        // Keeps the input bytes to prove that the tap passes the audio through unchanged.
        val copy = ByteArray(pcm.remaining()).also { pcm.duplicate().get(it) }
        tap.queueInput(pcm)
        val out = tap.output
        assertEquals(copy.toList(), ByteArray(out.remaining()).also { out.get(it) }.toList())
        val p = JSONObject(SpectrumBus.payload)
        assertTrue(p.toString(), p.getBoolean("live"))
        // A 1 kHz tone should weigh most in the mid band.
        assertTrue(p.getDouble("mid") > p.getDouble("bass") && p.getDouble("mid") > p.getDouble("high"))
        val spec = p.getJSONArray("spec").let { a -> List(a.length()) { a.getDouble(it) } }
        assertEquals(96, spec.size)
        // 1 kHz is bin 23 of 512; the bands are log-spaced over bins 1..281.
        assertEquals(53.0, spec.indexOf(spec.max()).toDouble(), 2.0)
        assertEquals(32, p.getJSONArray("wave").length())
        // Float PCM is declined: configure returns NOT_SET, which takeIf turns into null.
        assertNull(SpectrumTap().configure(AudioProcessor.AudioFormat(44100, 2, C.ENCODING_PCM_FLOAT)).takeIf { it != AudioProcessor.AudioFormat.NOT_SET })
    }
}
