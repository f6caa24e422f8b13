package ru.bravavia.app

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** Полноэкранный визуал на WebView. */
@Composable
fun VisualScreen(radio: RadioModel) {
    val station = radio.selected ?: radio.playing
    // Single-slot holder so the bridge lambda and the effects can reach the WebView created later
    // inside the factory.
    val webRef = remember { arrayOfNulls<WebView>(1) }
    // Recreated only when radio changes, so the object registered as "Android" stays stable across
    // recompositions.
    val bridge = remember(radio) { VisualBridge(radio) { webRef[0] } }
    // Counts finished page loads; globals set before a load are lost with the old document.
    var loads by remember { mutableIntStateOf(0) }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(android.graphics.Color.BLACK)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.mediaPlaybackRequiresUserGesture = false
                addJavascriptInterface(bridge, "Android")
                webRef[0] = this
                webViewClient = object : WebViewClient() { override fun onPageFinished(view: WebView, url: String?) { loads++ } }
                // Page-side state is pushed by the effect, again once the page has loaded; if the
                // page has not defined rndmPush yet, only the globals are set.
                loadUrl("file:///android_asset/visual/index.html")
            }
        },
        update = { webRef[0] = it },
    )

    // Подаём цвета плеер-палитры / название / трек в сцену.
    LaunchedEffect(loads, radio.rev, radio.track, radio.isPlaying, radio.prefs.visualScene, station?.id, radio.prefs.visualAuto, radio.prefs.visualAutoSec) {
        // Keys include the page loads, station?.id and playback fields so the scene is refreshed
        // whenever the page loads or any pushed value changes.
        if (station == null) return@LaunchedEffect
        val c = radio.playerColor(station)
        val scenes = station.scenes().joinToString(",") { "'$it'" }
        val playing = radio.isPlaying && radio.playingId == station.id
        val js = """
            window.__bg=${jsString(c.bg)};
            window.__fg=${jsString(c.fg)};
            window.__name=${jsString(station.name)};
            window.__track=${jsString(radio.track)};
            window.__scene=${jsString(radio.prefs.visualScene)};
            window.__scenes=[$scenes];
            window.__auto=${radio.prefs.visualAuto};
            window.__autoSec=${radio.prefs.visualAutoSec};
            window.__playing=$playing;
            if (window.rndmPush) window.rndmPush();
        """.trimIndent()
        webRef[0]?.evaluateJavascript(js, null)
    }

    // Destroys the WebView when the screen leaves composition, stopping its scripts and media.
    DisposableEffect(Unit) { onDispose { webRef[0]?.destroy() } }
}

/**
 * Escapes only backslash and double quote; e.g. a"b becomes "a\"b".
 */
private fun jsString(v: String): String = "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
