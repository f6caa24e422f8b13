/*
 * Attaches loudness effects to one audio session and switches them by a stored mode string. attach
 * prefers DynamicsProcessing on API 28 and later and creates a LoudnessEnhancer only when that is
 * unavailable or fails, so at most one effect exists, and applyLab and release act on whichever is
 * present. trimGain turns a mode into a linear amplitude factor, e.g. 10^-0.3 ≈ 0.501, which is -6
 * dB.
 */
package ru.bravavia.app

import android.content.Context
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import kotlin.math.pow

class LoudnessFx private constructor(
    private val enhancer: LoudnessEnhancer?,
    private val dynamics: DynamicsProcessing?,
) {
    /**
     * Applies the loudness lab mode: "agc" enables the effects (enhancer target
     * gain +8 dB); any other mode turns them off.
     */
    fun applyLab(mode: String) {
        val agc = mode == "agc"
        // Target gain is in millibels, so 800 is +8 dB; runCatching keeps an effect error from
        // propagating.
        runCatching { enhancer?.setTargetGain(if (agc) 800 else 0); enhancer?.setEnabled(agc) }
        runCatching { dynamics?.setEnabled(agc) }
    }

    fun release() {
        runCatching { enhancer?.release() }
        runCatching { dynamics?.release() }
    }

    companion object {
        fun attach(context: Context, sessionId: Int): LoudnessFx {
            val mode = LoudnessStore.lab(context)
            val agc = mode == "agc"
            val dyn = if (Build.VERSION.SDK_INT >= 28) runCatching {
                // Config: stereo, no pre- or post-EQ, a three-band multiband compressor and a
                // limiter, at priority 0.
                DynamicsProcessing(
                    0, sessionId,
                    DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, false, 0, true, 3, false, 0, true,
                    ).build(),
                ).also { it.setEnabled(agc) }
            }.getOrNull() else null
            val enh = if (dyn == null) runCatching {
                LoudnessEnhancer(sessionId).also { it.setTargetGain(if (agc) 800 else 0); it.setEnabled(agc) }
            }.getOrNull() else null
            return LoudnessFx(enh, dyn)
        }

        /**
         * Static per-stream gain trim: "trim6" is -6 dB, "trim8" is -8 dB,
         * anything else is unity.
         */
        fun trimGain(mode: String): Float = when (mode) {
            "trim6" -> 10.0.pow(-0.3).toFloat()
            "trim8" -> 10.0.pow(-0.4).toFloat()
            else -> 1f
        }
    }
}
