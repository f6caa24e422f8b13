/*
 * Checks that the polled now-playing title reaches the model, the media session, the cover and the
 * activity title. Expected titles come straight from the server, and the test polls because
 * polling, cover loading and session updates all run asynchronously.
 */
package ru.bravavia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NowPlayingTest : AppTest() {
    /**
     * The songtitle the server reports for a station id, used as the expected track.
     */
    private fun standInTitle(sid: Int) = Api.getJson("https://radio.example/nowplaying.php?sid=$sid")!!.getString("songtitle")

    @Test fun pollingPutsTheStationsTitleIntoTheModel() {
        val app = Host.launch("https://radio.example/?sid=2&play=1")
        val radio = app.radio
        Host.until(what = "WARP's title") { radio.track.isNotBlank() }
        assertEquals(standInTitle(2), radio.track)
        Host.until(what = "WARP's title in the session") { app.player.mediaMetadata.title?.toString() == radio.track }
        // Selecting UTAH without playing it changes the model's track.
        radio.select(Station.byId(4)!!)
        Host.until(what = "UTAH's title") { radio.track == standInTitle(4) }
        assertNotEquals(standInTitle(2), radio.track)
        Host.idle(500)
        // Half a second later the session still carries WARP's title, the one of the playing
        // station.
        assertEquals(standInTitle(2), app.player.mediaMetadata.title?.toString())
    }

    @Test fun aPlayingTitleLoadsTheCoverAndReachesTheSessionAndTheActivityTitle() {
        val app = Host.launch("https://radio.example/?sid=3&play=1")
        val radio = app.radio
        Host.until(what = "BOC's cover") { radio.coverBitmap != null }
        // The cover URL is cover.php for the station, with a k parameter.
        assertTrue(radio.coverUrl.startsWith("${Api.ORIGIN}/cover.php?sid=3&k="))
        assertTrue(radio.track in app.texts())
        Host.until(what = "the session's title") { app.player.mediaMetadata.title?.toString() == radio.track }
        assertNotNull(app.player.mediaMetadata.artworkData)
        // The title is the track, an em dash and RADIOBOX. Turning trackInTitle off leaves only
        // RADIOBOX.
        Host.until(what = "the activity title") { app.activity.title == "${radio.track} \u2014 RADIOBOX" }
        radio.setPref("trackInTitle", false); Host.idle(100)
        assertEquals("RADIOBOX", app.activity.title)
    }
}
