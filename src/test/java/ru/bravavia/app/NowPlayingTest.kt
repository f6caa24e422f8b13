package ru.bravavia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class NowPlayingTest : AppTest() {
    private fun standInTitle(sid: Int) = Api.getJson("https://radio.example/nowplaying.php?sid=$sid")!!.getString("songtitle")

    @Test fun pollingPutsTheStationsTitleIntoTheModel() {
        val activity = Host.launch("https://radio.example/?sid=2").first.get()
        val radio = Host.model(activity)
        Host.until(what = "WARP's title") { radio.track.isNotBlank() }
        assertEquals(standInTitle(2), radio.track)
        radio.select(Station.byId(4)!!)
        Host.until(what = "UTAH's title") { radio.track == standInTitle(4) }
        assertNotEquals(standInTitle(2), radio.track)
    }
}
