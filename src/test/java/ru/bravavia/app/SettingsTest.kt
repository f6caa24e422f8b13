/*
 * Checks the settings screen and the apps sheet through taps on their labels. After each tap the
 * test reads prefs, LoudnessStore, the clipboard, the started intents or the model, which shows
 * that every control changes stored state and not only the screen.
 */
package ru.bravavia.app

import android.content.ClipboardManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    @Test fun settingsSetTheLanguageEverySwitchAndTheLoudnessAndBackClosesThem() {
        val app = Host.launch("https://radio.example/?sid=2")
        val radio = app.radio
        app.tap(radio.t("set.open")); Host.idle(50)
        assertTrue(radio.settingsOpen)
        // RU saves the language in prefs, and the labels are then expected in Russian through
        // I18n.
        app.tap("RU"); Host.idle(50)
        assertEquals("ru", PrefsStore.load(context).lang)
        for (key in listOf("set.title", "set.group.colors", "lab.group", "set.hk.play", "set.getApp")) assertTrue(key, I18n.t("ru", key) in app.texts())
        app.tap("ENG"); Host.idle(50)
        assertTrue(I18n.t("en", "set.title") in app.texts())
        // Each tap must change the saved prefs, whichever way the switch flips.
        for (key in listOf("set.openLast", "set.trackInTitle", "set.visualAuto", "set.coverColors", "set.weatherColors", "set.randomColors")) {
            val before = PrefsStore.load(context)
            app.tap(radio.t(key)); Host.idle(50)
            assertTrue(key, PrefsStore.load(context) != before)
        }
        assertFalse(radio.prefs.randomColors || radio.prefs.weatherColors)
        // −8 selects the trim8 mode, stores it in LoudnessStore and shows its hint.
        app.tap("−8"); Host.idle(50)
        assertEquals("trim8", LoudnessStore.lab(context))
        assertTrue(radio.t("lab.hint.trim8") in app.texts())
        // The hotkey labels appear in settings.
        assertTrue(app.texts().containsAll(listOf("Space", "‹ ›", "Esc")))
        app.tap(radio.t("set.getApp")); Host.idle(50)
        assertTrue(radio.appsOpen)
        // The apps sheet is closed directly so that ‹ closes settings, which leaves station 2
        // selected.
        radio.appsOpen = false; Host.idle(50)
        app.tap("‹"); Host.idle(50)
        assertFalse(radio.settingsOpen)
        assertEquals(2, radio.selectedId)
    }

    @Test fun theAppsSheetShowsTheVersionsOpensDownloadsAndCopiesCommands() {
        val app = Host.launch()
        val radio = app.radio
        app.tap(radio.t("get.app")); Host.idle(50)
        // The versions come from the server, so the label followed by the version is waited for.
        Host.until(what = "the versions") { radio.t("apps.windows.meta") + "1.5.2" in app.texts() }
        assertTrue(radio.t("apps.android.meta") + "1.3.0" in app.texts())
        app.tap("Windows")
        // Tapping Windows starts a VIEW intent for the installer download.
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://radio.example/downloads/Player_Setup.exe", opened.dataString)
        val command = "curl -fsSL https://radio.example/play | bash"
        app.tap(command); Host.idle(50)
        // Tapping the command copies it to the clipboard exactly as shown.
        assertEquals(command, context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(radio.t("apps.cli.copied"), radio.toast)
        app.tap("×"); Host.idle(50)
        assertFalse(radio.appsOpen)
    }
}
