/*
 * Passes 16-bit PCM through unchanged while mixing each frame to mono into a 1024-sample window.
 * Each time the window fills, publish runs a Hann-windowed FFT and reduces the result to band
 * levels, a 96-band log spectrum and a 32-point waveform. It then writes them as one JSON string
 * to SpectrumBus.payload. onConfigure has to run first, because queueInput relies on the
 * sampleRate and channels it stores. The window persists across buffers, so one window can span
 * several queueInput calls.
 */
package ru.bravavia.app

import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * AudioProcessor: пропускает звук без изменений, по ходу считает спектр (FFT)
 * и публикует его в SpectrumBus в виде JSON.
 */
@OptIn(UnstableApi::class)
class SpectrumTap : BaseAudioProcessor() {

    private var sampleRate = 44100
    private var channels = 2
    private val window = FloatArray(1024)
    private var fill = 0
    private var lastPublish = 0L

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Any other encoding returns NOT_SET, which leaves the processor inactive, so no spectrum
        // is computed for that stream.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) return AudioProcessor.AudioFormat.NOT_SET
        sampleRate = inputAudioFormat.sampleRate
        // Clamped to 1 so that the frame size and the mono average never divide by zero.
        channels = max(1, inputAudioFormat.channelCount)
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // The pipeline also queues the shared empty buffer, which is this processor's output buffer
        // until audio flows: putting a buffer into itself throws.
        if (!inputBuffer.hasRemaining()) return
        // The duplicate has its own position, so reading samples here leaves inputBuffer untouched
        // for the pass-through copy below.
        val dup = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // Integer division leaves a trailing partial frame out of the analysis, though its bytes
        // are still passed through; 4096 stereo bytes give 1024 frames, exactly one window.
        val framesCount = dup.remaining() / (channels * 2)
        for (i in 0 until framesCount) {
            var mono = 0f
            for (c in 0 until channels) {
                if (dup.remaining() >= 2) mono += dup.short / 32768f
            }
            mono /= channels
            window[fill++] = mono
            if (fill >= window.size) {
                publish()
                fill = 0
            }
        }
        // Copying consumes all remaining input bytes, and flip makes them readable downstream.
        val out = replaceOutputBuffer(inputBuffer.remaining())
        out.put(inputBuffer)
        out.flip()
    }

    private fun publish() {
        val now = SystemClock.uptimeMillis()
        // With a 1024-sample window lasting about 23 ms at 44100 Hz, roughly every other window is
        // dropped here, but the caller still resets fill.
        if (now - lastPublish < 40) return
        lastPublish = now

        val n = window.size

        // Окно Ханна + FFT.
        val re = FloatArray(n)
        val im = FloatArray(n)
        // The transform works on copies, so window keeps the raw samples used for the waveform.
        for (i in 0 until n) {
            val w = (0.5 - 0.5 * cos(2.0 * PI * i / (n - 1))).toFloat()
            re[i] = window[i] * w
        }
        fft(re, im)

        val bins = n / 2
        val mag = FloatArray(bins)
        var max = 1e-6f
        for (i in 0 until bins) {
            // The 1e-6 floor on max keeps silence from dividing by zero; since norm is relative to
            // the loudest bin, a quiet signal can still reach 1.
            mag[i] = sqrt(re[i] * re[i] + im[i] * im[i]) / n
            if (mag[i] > max) max = mag[i]
        }
        val norm = FloatArray(bins) { mag[it] / max }

        val binHz = sampleRate.toFloat() / n
        fun band(hz0: Float, hz1: Float): Float {
            // Averages norm over bins a until b, skipping DC bin 0 and always taking at least one
            // bin. At 44100 Hz a bin is about 43.07 Hz, so bass uses bins 1 and 2, mid uses 5
            // until 44, and high uses 44 until 130.
            val a = max(1, (hz0 / binHz).toInt())
            val b = min(bins - 1, max(a + 1, (hz1 / binHz).toInt()))
            var s = 0f
            for (i in a until b) s += norm[i]
            return s / (b - a)
        }
        val bass = band(20f, 140f)
        val mid = band(250f, 1900f)
        val high = band(1900f, 5600f)
        val level = band(20f, 5600f)

        // 96 полос по логарифмической шкале до ~0.55 от частоты Найквиста.
        val specN = 96
        val spec = FloatArray(specN)
        val loBin = 1f
        // 512 * 0.55 = 281 bins, about 12.1 kHz at 44100 Hz.
        val hiBin = (bins * 0.55f).toInt().coerceAtLeast((loBin + 2).toInt())
        val ratio = hiBin.toDouble() / loBin.toDouble()
        for (i in 0 until specN) {
            // Edges are spaced geometrically from bin 1 to bin hiBin. Low bands collapse onto the
            // same bin; coerceAtLeast gives each band at least one bin.
            val a = (loBin * ratio.pow(i.toDouble() / specN)).toInt()
            // With hiBin 281, band 0 gets a = 1 and b raised from 1 to 2, so it holds only bin 1;
            // band 95 covers bins 264 until 281.
            val b = ((loBin * ratio.pow((i + 1).toDouble() / specN)).toInt()).coerceAtLeast(a + 1)
            var s = 0f
            var c = 0
            for (k in a until b) {
                if (k < bins) { s += norm[k]; c++ }
            }
            spec[i] = if (c == 0) 0f else s / c
        }

        // ~32 сэмпла осциллографа по окну.
        val waveN = 32
        val wave = FloatArray(waveN)
        for (i in 0 until waveN) {
            // Indices spread over the whole window, from 0 at i = 0 to 1023 at i = 31, and take
            // unwindowed samples.
            val idx = ((n - 1) * i / (waveN - 1f)).toInt()
            wave[i] = window[idx].coerceIn(-1f, 1f)
        }

        // level is a mean relative to the peak bin, so live reflects spectral spread below 5.6
        // kHz, not absolute loudness.
        val live = level > 0.02f

        val sb = StringBuilder(900)
        sb.append("{\"live\":").append(live)
        sb.append(",\"bass\":").append(fmt(bass))
        sb.append(",\"mid\":").append(fmt(mid))
        sb.append(",\"high\":").append(fmt(high))
        sb.append(",\"level\":").append(fmt(level))
        sb.append(",\"spec\":[")
        for (i in spec.indices) { if (i > 0) sb.append(','); sb.append(fmt(spec[i])) }
        sb.append("],\"wave\":[")
        for (i in wave.indices) { if (i > 0) sb.append(','); sb.append(fmt(wave[i])) }
        sb.append("]}")
        SpectrumBus.payload = sb.toString()
    }

    private fun fmt(v: Float): String =
        String.format(Locale.US, "%.3f", if (v.isNaN()) 0f else v)

    /** Дешёвый radix-2 FFT in-place. */
    private fun fft(re: FloatArray, im: FloatArray) {
        // Expects re.size to be a power of two, with im the same size; this loop puts both arrays
        // into bit-reversed order, swapping only when i < j so each pair moves once.
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // The negative angle makes this the forward transform; the twiddle w is advanced by
            // complex multiplication per k instead of calling cos and sin each time.
            val ang = (-2.0 * PI / len).toFloat()
            val wlenRe = cos(ang.toDouble()).toFloat()
            val wlenIm = sin(ang.toDouble()).toFloat()
            var i = 0
            while (i < n) {
                var wRe = 1f
                var wIm = 0f
                for (k in 0 until len / 2) {
                    val uRe = re[i + k]
                    val uIm = im[i + k]
                    val vRe = re[i + k + len / 2] * wRe - im[i + k + len / 2] * wIm
                    val vIm = re[i + k + len / 2] * wIm + im[i + k + len / 2] * wRe
                    re[i + k] = uRe + vRe
                    im[i + k] = uIm + vIm
                    re[i + k + len / 2] = uRe - vRe
                    im[i + k + len / 2] = uIm - vIm
                    val nwIm = wRe * wlenIm + wIm * wlenRe
                    wRe = wRe * wlenRe - wIm * wlenIm
                    wIm = nwIm
                }
                i += len
            }
            len = len shl 1
        }
    }
}
