/*
 * Routes the player's decoded audio through a SpectrumTap processor by supplying a custom audio
 * sink to the renderers this factory builds.
 */
package ru.bravavia.app

import android.content.Context

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/** Renderer factory that inserts the raw-PCM tap as the only AudioProcessor. */
class SpectrumRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
  /**
   * The float-output and playback-params flags are not passed on, so the builder's defaults apply.
   */
  override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink {
    return DefaultAudioSink.Builder(context)
      .setAudioProcessors(arrayOf<AudioProcessor>(SpectrumTap()))
      .build()
  }
}
