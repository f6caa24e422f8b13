package ru.bravavia.app

import android.content.Intent
import android.content.SharedPreferences
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Playback service hosting the player and its MediaSession.
 */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    /** Audio effects attached to the player's audio session (null when detached). */
    private var loudness: LoudnessFx? = null

    /** Re-applies the Lab mode and volume whenever either setting changes. */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            // Keys other than volume and Lab mode are ignored; both of these affect the gain that
            // applyLab sets.
            LoudnessStore.KEY_VOLUME, LoudnessStore.KEY_LAB -> applyLab()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered before the player exists; applyLab tolerates the null session and effects
        // until they are set up.
        LoudnessStore.prefs(this).registerOnSharedPreferenceChangeListener(prefListener)
        val player = ExoPlayer.Builder(this, SpectrumRenderersFactory(this))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true, // handle audio focus
            )
            .setHandleAudioBecomingNoisy(true) // headphone-unplug pause
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        player.repeatMode = Player.REPEAT_MODE_ALL
        // Reattach loudness effects whenever the player's audio session changes.
        val sessionListener = object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                // The old effects are released first, so at most one LoudnessFx is attached at any
                // time.
                loudness?.release()
                // An unset session id leaves loudness null, and applyLab then sets only the player
                // volume.
                loudness = if (audioSessionId != C.AUDIO_SESSION_ID_UNSET) {
                    LoudnessFx.attach(this@PlaybackService, audioSessionId)
                } else null
                applyLab()
            }
        }
        player.addListener(sessionListener)
        // The player's first session id is set before any listener is added, so it is handed on here.
        sessionListener.onAudioSessionIdChanged(player.audioSessionId)
        mediaSession = MediaSession.Builder(this, player).build()
        // The session must exist before this call, or the initial volume would not reach the
        // player.
        applyLab()
    }

    /** Applies the stored Lab mode to the effects and sets the player volume
     *  to the mode's trim gain times the user volume. */
    private fun applyLab() {
        val mode = LoudnessStore.lab(this)
        loudness?.applyLab(mode)
        val userVol = LoudnessStore.volume(this) / 100f
        // Example: a trim gain of 0.5 with a stored volume of 60 sets the player volume to 0.5 ×
        // 0.6 = 0.3.
        mediaSession?.player?.volume = LoudnessFx.trimGain(mode) * userVol
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // Swiped away from recents while paused/stopped -> shut down cleanly.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Unregistered first, so a setting change during teardown cannot call applyLab on released
        // objects.
        LoudnessStore.prefs(this).unregisterOnSharedPreferenceChangeListener(prefListener)
        // Order: effects off, then player, then session.
        loudness?.release()
        loudness = null
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
