/*
 * Opens the visual mode from a station link and drives it through the page's JavaScript bridge,
 * checking that each bridge call changes the radio model and that the page's globals follow.
 */
package ru.bravavia.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VisualTest : AppTest() {
    /**
     * Searches the view tree depth-first for the first WebView, or returns null.
     */
    private fun webView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test fun visualModeLoadsThePageAndItsControlsDriveTheModel() {
        val app = Host.launch("https://radio.example/?sid=2")
        val radio = app.radio
        app.tap(radio.t("vis.open")); Host.idle(100)
        assertTrue(radio.visualOpen)
        // The page's view appears only after the tap is handled, so the test waits for it.
        Host.until(what = "the page's view") { webView(app.decor) != null }
        val view = webView(app.decor)!!
        val web = shadowOf(view)
        assertEquals("file:///android_asset/visual/index.html", web.lastLoadedUrl)
        assertTrue(context.assets.open("visual/index.html").reader().readText().contains("window.rndmPush"))
        // Station 2 starts on the liquid scene, which is pushed to the page as a global.
        assertTrue(web.lastEvaluatedJavascript.contains("window.__scene=\"liquid\""))
        // Globals set while the page loads go with the old document; the loaded page gets them again.
        web.performSuccessfulPageLoadClientCallbacks()
        // Replaces the last evaluated script, so the check below sees only what the reload pushes.
        view.evaluateJavascript("0", null)
        view.loadUrl(web.lastLoadedUrl); Host.idle(100)
        assertTrue(web.lastEvaluatedJavascript.contains("window.__name=\"WARP\""))
        val bridge = web.getJavascriptInterface("Android") as VisualBridge
        assertEquals(SpectrumBus.payload, bridge.spectrum())

        bridge.onScene("forest"); Host.idle(50)
        assertEquals("forest", radio.prefs.visualScene)
        bridge.cycle(); Host.idle(50)
        // Cycling from forest wraps back to liquid.
        assertEquals("liquid", radio.prefs.visualScene)
        bridge.onRepaint(); Host.idle(50)
        assertEquals(radio.prefs.stationColors[2], radio.playerColor(Station.byId(2)!!))
        // An interval of 500 is clamped to 120, stored, and pushed back to the page.
        bridge.toggleAuto(); bridge.setAutoSec(500); Host.idle(50)
        assertTrue(radio.prefs.visualAuto)
        assertEquals(120, radio.prefs.visualAutoSec)
        assertTrue(web.lastEvaluatedJavascript.contains("window.__autoSec=120"))
        bridge.togglePlay()
        Host.until(what = "WARP playing") { app.player.isPlaying }
        bridge.share(); Host.idle(50)
        // Share sends the visual link, which for station 2 begins with the /s/2l path.
        assertEquals(radio.visualShareUrl(), Host.sharedText())
        assertTrue(radio.visualShareUrl()!!.startsWith("https://radio.example/s/2l?bg="))
        bridge.close(); Host.idle(50)
        assertFalse(radio.visualOpen)
    }
}
