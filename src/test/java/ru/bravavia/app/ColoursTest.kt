/*
 * Checks where list and player colours come from: the server's palette and seed at boot, the
 * weather at the device's location, a repaint of one station or of all of them, and colours
 * sampled from a cover. Each test launches through Host and then polls with Host.until until the
 * model has its asynchronous input: the seed, the weather, the cover. Only then does it compare
 * the model with a palette rebuilt by ColorEngine from the same seed and mood. Comparing earlier
 * would test the defaults.
 */
package ru.bravavia.app

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ColoursTest : AppTest() {
    @Test fun theServerPaletteComesAtBootAndRepaintsChangeIt() {
        Host.locate(55.76, 37.62)
        val app = Host.launch()
        val radio = app.radio
        // The palette is fetched with the model's own visitor id, so the test sees the seed and
        // colours the app was served.
        val server = Api.getJson("https://radio.example/palette-cache.php?uid=${radio.prefs.visitorId}")!!
        // The seed reaches prefs only after the boot request completes, so this waits for it
        // instead of reading it at once.
        Host.until(what = "the server's seed") { radio.prefs.paletteSeed == server.getLong("seed") }
        Host.until(what = "the weather at boot") { radio.weather != null }
        // Before any repaint, the list colour of the station at index i in Station.all equals
        // palette[i].
        Station.all.forEachIndexed { i, s -> assertEquals(radio.palette[i], radio.listColor(s)) }
        // The palette is the server's, unless the weather at boot called for a repaint from the server's seed.
        val mood = radio.weather!!.toMood()
        val colors = server.getJSONArray("colors")
        // An empty weather family means no repaint, so the six pairs are read as given from the
        // server's colors array. Otherwise the palette is rebuilt from the server seed, narrowed
        // to Int, together with the mood.
        assertEquals(if (radio.weather!!.family().isEmpty()) List(6) { ColorPair(colors.getJSONObject(it).getString("bg"), colors.getJSONObject(it).getString("fg")) }
            else ColorEngine.palette(6, server.getLong("seed").toInt(), mood), radio.palette)

        val before = radio.palette
        radio.repaintAll()
        assertNotEquals(before, radio.palette)
        assertEquals(radio.t("set.repaintAll"), radio.toast)

        // Station 5 is selected so that the player's repaint button acts on it. The idle lets the
        // screen recompose before the tap.
        radio.select(Station.byId(5)!!); Host.idle(100)
        app.tap(radio.t("player.repaint")); Host.idle(50)
        // A single-station repaint is stored in prefs.stationColors under the station id, and the
        // list shows it.
        val own = radio.prefs.stationColors[5]!!
        assertEquals(own, radio.listColor(Station.byId(5)!!))
        // With cover colours on, the drop turns them off instead of repainting.
        radio.setPref("coverColors", true)
        app.tap(radio.t("player.repaint")); Host.idle(50)
        assertFalse(radio.prefs.coverColors)
        // The colour stored for station 5 is kept as it was, so turning cover colours off does not
        // discard it.
        assertEquals(own, radio.prefs.stationColors[5])
        assertEquals(radio.t("coverMatch.off"), radio.toast)
    }

    @Test fun weatherColoursAskForTheLocationAndFollowTheWeatherThere() {
        val app = Host.launch()
        val radio = app.radio
        // With no location granted yet, launch requests ACCESS_COARSE_LOCATION. The safe calls are
        // there because no request may have been made when polling starts.
        Host.until(what = "the location request") { shadowOf(app.activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.ACCESS_COARSE_LOCATION) == true }
        // The first prompt ends while the notification prompt is open; the user grants location, then turns weather colours off and on.
        Host.locate(55.76, 37.62)
        app.tap("RNDM"); Host.idle(50)
        app.tap(radio.t("set.open")); Host.idle(50)
        // Two taps turn weather colours off and back on, now that location is granted.
        repeat(2) { app.tap(radio.t("set.weatherColors")); Host.idle(50) }
        // Only weather whose source is "meteo" ends the wait.
        Host.until(what = "the weather") { radio.weather?.source == "meteo" }
        val w = radio.weather!!
        assertEquals("Moscow", w.place)
        // With weather colours on, the palette is rebuilt from the stored seed and the mood of the
        // fetched weather.
        assertEquals(ColorEngine.palette(6, radio.prefs.paletteSeed.toInt(), w.toMood()), radio.palette)
        // ‹ closes settings and player.back closes the player before the weather chip is looked
        // for.
        app.tap("‹"); Host.idle(50)
        app.tap(radio.t("player.back")); Host.idle(50)
        // The chip is checked only when WeatherClient.chipVisible allows it, and its English line
        // is matched in upper case. Otherwise the model's weather line must be empty.
        if (WeatherClient.chipVisible(w)) assertTrue(WeatherClient.formatLine(w, "en").uppercase() in app.texts())
        else assertEquals("", radio.weatherLine())
    }

    @Test fun coverColoursGiveEachStationItsOwnListColourAndThePlayerTheCoversColour() {
        val app = Host.launch("https://radio.example/?sid=2")
        val radio = app.radio
        radio.setPref("coverColors", true)
        // The wait ends only when every station's list colour differs from colorFor, so all six
        // covers have been applied.
        Host.until(what = "the cover colours") { Station.all.all { radio.listColor(it) != radio.colorFor(it) } }
        // All six list colours must be distinct.
        assertEquals(6, Station.all.map { radio.listColor(it) }.toSet().size)
        Host.until(what = "WARP's cover") { radio.coverBitmap != null }
        Host.idle(200)
        // WARP's player colour equals the theme sampled again from the RGBA of the same bitmap.
        assertEquals(ColorEngine.sampleCoverTheme(radio.bitmapRgba(radio.coverBitmap!!))!!.pair, radio.playerColor(Station.byId(2)!!))
    }
}
