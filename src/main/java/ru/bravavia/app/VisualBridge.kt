/*
 * Receives calls from page script, which WebView runs on its own background thread. Every action
 * method hands its work to the main looper, so RadioModel is changed only on the main thread.
 * spectrum() is the one method that answers directly on the calling thread, returning the current
 * SpectrumBus payload.
 */
package ru.bravavia.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

/** Мост JS→Kotlin для полноэкранного визуала (сцены, repaint, закрыть, play/pause, авто). */
class VisualBridge(private val radio: RadioModel, private val web: () -> WebView?) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface fun spectrum(): String = SpectrumBus.payload

    @JavascriptInterface fun onScene(name: String) {
        main.post { radio.setScene(name) }
    }
    @JavascriptInterface fun onRepaint() {
        main.post {
            // Uses the selected station, falling back to the playing one; if neither exists, the
            // request is dropped.
            val s = radio.selected ?: radio.playing ?: return@post
            radio.repaintStation(s)
        }
    }
    @JavascriptInterface fun close() { main.post { radio.closeVisual() } }

    @JavascriptInterface fun togglePlay() {
        main.post { val s = radio.selected ?: radio.playing ?: return@post; radio.toggle(s) }
    }
    @JavascriptInterface fun toggleAuto() {
        // The current visualAuto value is read when the posted task runs, so two quick calls flip
        // it twice.
        main.post { radio.setPref("visualAuto", !radio.prefs.visualAuto) }
    }
    @JavascriptInterface fun setAutoSec(sec: Int) {
        main.post { radio.setAutoSec(sec) }
    }
    @JavascriptInterface fun share() {
        main.post {
            val url = radio.visualShareUrl() ?: return@post
            // If the WebView supplier returns null, nothing is shared.
            val ctx: Context = web()?.context ?: return@post
            val i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, url); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(Intent.createChooser(i, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // The toast appears as soon as the chooser opens, before the user picks a target.
            radio.showToast(radio.t("vis.shareOk"))
        }
    }
    @JavascriptInterface fun cycle() {
        main.post { radio.cycleScene() }
    }
}
