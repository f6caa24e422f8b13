/*
 * Checks what a launch shows and restores, and the order in which back unwinds overlays. Each test
 * starts the app through Host.launch, with a link or with saved prefs where needed, and reads both
 * the model and the screen's semantics texts.
 */
package ru.bravavia.app

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test fun launchShowsTheSixStationsAndTheGetAppStripAndAsksForNotifications() {
        // Location is granted first, so notifications are the only permission left to request; the
        // last assertion depends on this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val app = Host.launch()
        val texts = app.texts()
        for (name in listOf("RNDM", "WARP", "BOC", "UTAH", "110", "DNB")) assertTrue(texts.toString(), name in texts)
        assertTrue(texts.toString(), app.radio.t("get.app") in texts)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun openLastReopensTheLastStation() {
        val context = RuntimeEnvironment.getApplication()
        // Prefs are saved before launch so that startup reads openLast and lastStation.
        PrefsStore.save(context, PrefsStore.load(context).apply { openLast = true; lastStation = 3 })
        val app = Host.launch()
        assertEquals(3, app.radio.selectedId)
        // The station's name, its genre line and the back control together show that the player
        // really opened, not only that the id was set.
        assertTrue(app.texts().containsAll(listOf("BOC", "AMBIENT / ANALOG", app.radio.t("player.back"))))
    }

    @Test fun backClosesTheTopmostOverlayFirstAndToastsClear() {
        val app = Host.launch("https://radio.example/?sid=2&apps=1")
        val radio = app.radio
        // apps=1 in the link opens the apps sheet. Settings and volume are opened directly, which
        // makes four layers over the list.
        radio.settingsOpen = true; radio.volOpen = true
        fun back() { app.activity.onBackPressedDispatcher.onBackPressed(); Host.idle(50) }
        // Layers close from the top down: volume, apps, settings, and finally the selected
        // station.
        back(); assertFalse(radio.volOpen); assertTrue(radio.appsOpen)
        back(); assertFalse(radio.appsOpen); assertTrue(radio.settingsOpen)
        back(); assertFalse(radio.settingsOpen); assertEquals(2, radio.selectedId)
        back(); assertEquals(null, radio.selectedId)
        radio.showToast("hello"); Host.idle(100)
        assertTrue("hello" in app.texts())
        // The toast must be gone after about 1.8 s of app time in all.
        Host.idle(1700)
        assertFalse("hello" in app.texts())
    }
}
