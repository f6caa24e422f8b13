/*
 * Connects the Compose UI to the playback service and routes what the user sees through
 * RadioModel. MainActivity passes the data URI of each incoming intent to the model, then sets
 * AppRoot as its content. AppRoot builds a MediaController without blocking and hands it to the
 * model. It copies the controller's playing state, errors and station changes into the model, and
 * draws screens and overlays according to the model's flags. Back presses close one layer at a
 * time. Permission prompts also run from the composition: notifications once on Android 13+, and
 * coarse location whenever the model sets askLocation.
 */
package ru.bravavia.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

class MainActivity : ComponentActivity() {
    private val radio: RadioModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A launch intent without a URI passes null to openLink.
        radio.openLink(intent?.data)
        setContent { AppRoot(radio) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means later reads of intent see the newest link, not the one the
        // activity was launched with.
        this@MainActivity.intent = intent
        radio.openLink(intent.data)
    }
}

/**
 * The whole app UI. All overlays (settings, visualizer, apps sheet, volume) are full-screen /
 * popover composables layered above the station list, owned by [RadioModel].
 */
@Composable
fun AppRoot(radio: RadioModel) {
    val ctx = LocalContext.current
    // Null until the asynchronous build finishes, and null again after disposal.
    val controller by rememberMediaController()

    // Hand the current controller (or null) to the model.
    LaunchedEffect(controller) { radio.attach(controller) }

    // Keep the activity title in sync with the model; rev covers the title setting.
    LaunchedEffect(radio.rev, radio.activityTitle()) { (ctx as? ComponentActivity)?.title = radio.activityTitle() }

    // Sync playing state and listen to controller events.
    DisposableEffect(controller) {
        // With no controller yet, nothing is registered; the effect is keyed on controller, so it
        // runs again once one arrives.
        val c = controller ?: return@DisposableEffect onDispose { }
        // Seeds the current state, because onIsPlayingChanged only reports later changes.
        radio.onIsPlaying(c.isPlaying)
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) = radio.onIsPlaying(isPlaying)
            override fun onPlayerError(error: PlaybackException) = radio.onError()
            // A station change made from the session (notification or headset skip).
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = radio.onMedia(mediaItem?.mediaId)
        }
        c.addListener(listener)
        // Removing the listener stops a replaced or released controller from still reaching the
        // model.
        onDispose { c.removeListener(listener) }
    }

    // Back closes the topmost overlay or the player; otherwise the default back handling applies.
    val anyOverlay = radio.volOpen || radio.appsOpen || radio.visualOpen || radio.settingsOpen ||
        radio.selectedId != null
    // Only one layer closes per press, in this order: volume, apps, visualizer, settings, player.
    // For example, with settings and the volume popover both open, the first press closes only the
    // popover and the second closes settings.
    BackHandler(enabled = anyOverlay) {
        when {
            radio.volOpen -> radio.volOpen = false
            radio.appsOpen -> radio.appsOpen = false
            radio.visualOpen -> radio.closeVisual()
            radio.settingsOpen -> radio.settingsOpen = false
            radio.selectedId != null -> radio.closePlayer()
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Base layer: station list, or now-playing for the selected station.
        val sel = radio.selected
        // Together with the inner check, the station list shows only when nothing is selected and
        // settings is closed.
        if (sel == null || radio.settingsOpen) {
            if (!radio.settingsOpen) StationListScreen(radio)
        }
        // Now-playing is hidden while settings or the visualizer covers the screen, so only one
        // full-screen layer draws beneath the overlays.
        if (sel != null && !radio.settingsOpen && !radio.visualOpen) {
            NowPlayingScreen(radio, sel)
        }

        // Later children of the Box draw on top, so the apps sheet and volume popover stack above
        // settings and the visualizer.
        if (radio.settingsOpen) SettingsScreen(radio)
        if (radio.visualOpen) VisualScreen(radio)
        if (radio.appsOpen) AppsSheet(radio)
        if (radio.volOpen) {
            // The popover colour follows the selected station, then the playing one. With neither,
            // it falls back to a fixed light tint.
            val s = radio.selected ?: radio.playing
            val vibrantFg = if (s != null) radio.playerColor(s).fgColor() else Color(0xFFF3ECD9)
            VolumePopover(radio, vibrantFg)
        }

        // Toast banner.
        radio.toast?.let { msg ->
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(top = 72.dp)
                    .background(Color(0xFF141414), RoundedCornerShape(2.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) { Text(msg, color = Color(0xFFF3ECD9), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }
    }

    RequestPermissions(radio)
}

@Composable
private fun rememberMediaController(): State<MediaController?> {
    val ctx = LocalContext.current
    // remember keeps the same holder across recompositions, so the controller is built once for as
    // long as this call stays in the composition.
    val holder = remember { mutableStateOf<MediaController?>(null) }
    DisposableEffect(Unit) {
        val token = SessionToken(ctx, ComponentName(ctx, PlaybackService::class.java))
        val future = MediaController.Builder(ctx, token).buildAsync()
        future.addListener(
            {
                // The listener runs on the main executor, so the state write happens on the UI
                // thread. A failed connection leaves the holder null.
                holder.value = try { future.get() } catch (e: Exception) { null }
            },
            ContextCompat.getMainExecutor(ctx)
        )
        // Clearing the holder makes AppRoot hand null to the model.
        onDispose { holder.value = null }
    }
    return holder
}

@Composable
private fun RequestPermissions(radio: RadioModel) {
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    val locLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { radio.consumeLocationGranted() }

    // Notifications (Android 13+) on first composition.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get no
        // prompt.
        if (Build.VERSION.SDK_INT >= 33) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // ACCESS_COARSE_LOCATION once the model asks for it.
    LaunchedEffect(radio.askLocation) {
        // Keyed on askLocation, so the prompt launches each time the flag turns true, and a false
        // value does nothing.
        if (radio.askLocation) locLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
