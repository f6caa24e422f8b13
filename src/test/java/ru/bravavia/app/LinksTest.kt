/*
 * Checks the links the app sends and the links it receives. Outgoing shares are read from the
 * chooser intent and compared with the model's colours, track and server clip. Incoming links
 * arrive either at launch or through App.link on a running activity, and set the station, scene,
 * overlays, colours or playback.
 */
package ru.bravavia.app

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandIn

class LinksTest : AppTest() {
    @Test fun shareSendsTheCardLinkOrAPinnedTrackWithTheDownloadLock() {
        val app = Host.launch("https://radio.example/?sid=2")
        val radio = app.radio
        val warp = Station.byId(2)!!
        // The later track share and the clip lookup need the title, so the test waits for it.
        Host.until(what = "WARP's title") { radio.track.isNotBlank() }
        radio.share(warp, false)
        val c = radio.colorFor(warp)
        // The card link carries the station colours as lowercase hex without the #, so #AABBCC
        // becomes aabbcc, and nodl=1 sets the download lock.
        assertEquals("https://radio.example/share/warp?bg=${c.bg.drop(1).lowercase()}&fg=${c.fg.drop(1).lowercase()}&nodl=1", Host.sharedText())
        assertEquals(radio.t("list.shareOk"), radio.toast)

        app.tap(radio.t("list.shareNodl")); Host.idle(50)
        // After the list.shareNodl tap, list.share sends a link with sid and a clip token instead
        // of the card link.
        app.tap(radio.t("list.share"))
        val link = Uri.parse(Host.sharedText())
        assertEquals("2", link.getQueryParameter("sid"))
        // The clip token is resolved through the server's clip.php. Its artist and title must
        // equal TrackText.split of the current track.
        val clip = Api.getJson("https://radio.example/clip.php?t=${link.getQueryParameter("clip")}&format=json")!!
        assertEquals(TrackText.split(radio.track), clip.getString("artist") to clip.getString("title"))
        assertEquals(radio.t("list.shareTrackOk"), radio.toast)
        // Without a clip, a pinned share is the card link with the artist and the title.
        val fallback = Uri.parse(radio.stationShareUrl(warp, true))
        // In the fallback, nodl is 0, the opposite of the card share above.
        assertEquals(listOf("0", clip.getString("artist"), clip.getString("title")),
            listOf("nodl", "artist", "title").map { fallback.getQueryParameter(it) })
    }

    @Test fun aShortLinkAtLaunchOpensTheSceneInItsColours() {
        // Short code 3h opens station 3 in the haze scene. The bg and fg queries become #-prefixed
        // colours with fg lowercased, so DDEEFF becomes #ddeeff.
        val radio = Host.launch("https://radio.example/s/3h?bg=112233&fg=DDEEFF").radio
        assertEquals(3, radio.selectedId)
        assertEquals("haze", radio.prefs.visualScene)
        assertTrue(radio.visualOpen)
        assertEquals(ColorPair("#112233", "#ddeeff"), radio.listColor(Station.byId(3)!!))
    }

    @Test fun linksReachTheRunningApp() {
        val app = Host.launch()
        val radio = app.radio
        // share/utah selects station 4 in the running app.
        app.link("https://radio.example/share/utah")
        assertEquals(4, radio.selectedId)
        // This one link sets the station, the scene, both overlays and playback. The service's
        // media id then names the station.
        app.link("https://radio.example/?sid=2&v=1&fx=forest&apps=1&play=1")
        assertEquals(2, radio.selectedId)
        assertEquals("forest", radio.prefs.visualScene)
        assertTrue(radio.visualOpen && radio.appsOpen)
        Host.until(what = "WARP playing") { app.player.isPlaying && app.player.currentMediaItem?.mediaId == "2" }
    }

    @Test fun aClipLinkPlaysTheStoredClipUnderItsLabel() {
        StandIn.pointAppHere()
        // The clip is created on the server before launch, which is why the app's endpoints are
        // pointed at the server first.
        val url = Api.postForm("https://radio.example/share-clip.php", mapOf("mount" to "boc", "artist" to "Night Glass", "title" to "Orbit"))!!.getString("url")
        val app = Host.launch(url)
        val radio = app.radio
        Host.until(what = "the clip's label") { radio.track == "Night Glass - Orbit" }
        // While a clip plays, the listeners line reads TRACK.
        assertEquals("TRACK", radio.listenersText)
        Host.until(what = "the clip playing") { app.player.isPlaying }
        // The played URI is the clip path under Api.ORIGIN, not the station's stream.
        assertEquals("${Api.ORIGIN}/clip/${Uri.parse(url).getQueryParameter("clip")}", app.player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test fun anUnknownClipEndsInAStreamError() {
        val radio = Host.launch("https://radio.example/?sid=2&clip=nosuch").radio
        // An unknown clip is not rejected at launch. It shows up only as the STREAM ERROR line, so
        // the test polls for it.
        Host.until(what = "the stream error") { radio.listenersText == "STREAM ERROR" }
    }
}
