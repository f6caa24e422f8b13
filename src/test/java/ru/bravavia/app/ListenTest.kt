/*
 * Checks playback through PlaybackService as the model drives it. The tests start and stop
 * playback, skip with the mini bar and from the session, and set the gain with the fader and the
 * loudness modes. Each action goes through the model or the screen. The test then polls the
 * service's Player, because playback and the model's view of it update on other threads. The mini
 * bar is found by its title row, whose text depends on whether a track is known.
 */
package ru.bravavia.app

import android.media.audiofx.AudioEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ListenTest : AppTest() {
    @Test fun aBandOpensNowPlayingAndPlayStopRunsTheStreamThroughTheService() {
        val app = Host.launch()
        val radio = app.radio
        app.tap("WARP"); Host.idle(50)
        assertEquals(2, radio.selectedId)
        app.tap(radio.t("player.play"))
        // Straight after play, before the service reports it, the line reads CONNECTING….
        assertEquals("CONNECTING\u2026", radio.listenersText)
        Host.until(what = "the service playing") { app.player.isPlaying }
        // The media item's URI is the station's stream URL from Api.streamUrl.
        assertEquals(Api.streamUrl("warp"), app.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The audio runs through SpectrumTap, which publishes the live spectrum.
        Host.until(what = "a live spectrum") { SpectrumBus.payload.startsWith("{\"live\":true") }
        Host.until(what = "the listeners line") { radio.listenersText == "1 ON AIR" }
        assertTrue("1 ON AIR" in app.texts())
        app.tap(radio.t("player.stop"))
        Host.until(what = "the service stopping") { !app.player.isPlaying }
        // Stopping clears playingId to null.
        assertEquals(null, radio.playingId)
    }

    /** The mini bar's controls: previous, title, volume, play/stop, open, next. */
    private fun miniBar(app: App) = app.radio.playing!!.name.let { name ->
        Host.row(app.decor, if (app.radio.track.isBlank()) name else "$name  ·  ${app.radio.track}")
    }

    @Test fun theMiniBarAndSessionSkipsMoveTheStation() {
        // play=1 starts RNDM at launch. closePlayer then leaves only the mini bar for the station.
        val app = Host.launch("https://radio.example/?sid=1&play=1")
        val radio = app.radio
        Host.until(what = "RNDM playing") { app.player.isPlaying }
        radio.closePlayer(); Host.idle(100)
        // The row must hold six controls, because the indices below address them.
        assertEquals(6, miniBar(app).size)
        // Index 5 is next, from station 1 to station 2.
        Host.click(miniBar(app)[5]); Host.idle(100)
        assertEquals(2, radio.playingId)
        Host.until(what = "WARP playing") { app.player.currentMediaItem?.mediaId == "2" && app.player.isPlaying }
        // Index 0 is previous, back to station 1.
        Host.click(miniBar(app)[0]); Host.idle(100)
        assertEquals(1, radio.playingId)
        Host.until(what = "RNDM playing again") { app.player.currentMediaItem?.mediaId == "1" && app.player.isPlaying }
        // A skip made from the session, as the notification's next button does.
        app.player.seekToNextMediaItem()
        // The model follows a skip made on the session.
        Host.until(what = "the model following the session") { radio.playingId == 2 }
        // Index 4 is open: it selects the playing station.
        Host.click(miniBar(app)[4]); Host.idle(100)
        assertEquals(2, radio.selectedId)
    }

    @Test fun theFaderAndTheLoudnessModesSetTheServicesGain() {
        val app = Host.launch("https://radio.example/?sid=2&play=1")
        val radio = app.radio
        Host.until(what = "WARP playing") { app.player.isPlaying }
        app.tap(radio.t("vol.title")); Host.idle(100)
        assertTrue(radio.volOpen)
        // The fader lies between the value and its label; a press a quarter down sets 75.
        val top = Host.node(app.decor, "100").boundsInWindow.bottom
        val bottom = Host.node(app.decor, radio.t("vol.label")).boundsInWindow.top
        // 6% of the span is taken off each end. With a span of 200 the margin is 12 and the press
        // lands at top + 12 + 176 × 0.25 = top + 56.
        val margin = (bottom - top) * 0.06f
        Host.touch(app.decor, Host.node(app.decor, "100").boundsInWindow.center.x, top + margin + (bottom - top - 2 * margin) * 0.25f)
        // A range around 75 is accepted, not 75 exactly.
        assertTrue("volume ${radio.prefs.volume}", radio.prefs.volume in 70..80)
        // The volume is also kept in LoudnessStore, and the two values must agree.
        assertEquals(radio.prefs.volume, LoudnessStore.volume(context))
        // The player's gain is the volume as a fraction, so 75 gives 0.75.
        val gain = radio.prefs.volume / 100f
        Host.until(what = "the player's volume") { kotlin.math.abs(app.player.volume - gain) < 0.01 }

        radio.setLab("trim6"); Host.idle(100)
        assertEquals(radio.t("lab.toast.trim6"), radio.toast)
        // trim6 scales the gain by 0.501 (−6 dB), so 0.75 becomes about 0.376.
        Host.until(what = "the −6 dB trim") { kotlin.math.abs(app.player.volume - gain * 0.501f) < 0.01 }

        radio.setLab("agc"); Host.idle(100)
        assertEquals(radio.t("lab.toast.agc"), radio.toast)
        // agc restores the plain fader gain and enables the effects checked below.
        Host.until(what = "unity gain") { kotlin.math.abs(app.player.volume - gain) < 0.01 }
        // The service's loudness field is read by reflection, and every non-null AudioEffect field
        // of LoudnessFx is collected.
        val fx = PlaybackService::class.java.getDeclaredField("loudness").apply { isAccessible = true }.get(app.service.get())!!
        val effects = LoudnessFx::class.java.declaredFields.filter { AudioEffect::class.java.isAssignableFrom(it.type) }
            .mapNotNull { f -> f.isAccessible = true; f.get(fx) as AudioEffect? }
        // Under agc there must be at least one effect and all must be enabled. flat disables every
        // one of them.
        assertTrue(effects.isNotEmpty() && effects.all { it.enabled })
        radio.setLab("flat"); Host.idle(100)
        assertFalse(effects.any { it.enabled })
    }
}
