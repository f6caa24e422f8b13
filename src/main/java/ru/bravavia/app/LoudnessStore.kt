package ru.bravavia.app

import android.content.Context
import android.content.SharedPreferences

// Loudness Lab trim modes and share control, shared across the UI and
// the playback service via one prefs file.
object LoudnessStore {
    /**
     * All four stores read and write this one file, so the service's change listener sees edits
     * made by the UI.
     */
    private const val PREFS = "rndmfm"

    const val KEY_LAB = "loudLab"
    private val LAB_MODES = setOf("dry", "trim6", "trim8", "agc")

    const val KEY_MATCH = "coverColors"
    const val KEY_NODL = "shareNoDownload"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun lab(ctx: Context): String {
        // Any stored value outside LAB_MODES, including a missing key, reads back as "flat", which
        // acts as Lab off.
        val m = prefs(ctx).getString(KEY_LAB, "flat") ?: "flat"
        return if (m in LAB_MODES) m else "flat"
    }
    fun setLab(ctx: Context, mode: String) {
        // Unknown modes are stored as "flat", so the file never holds a mode that lab() would
        // reject.
        prefs(ctx).edit().putString(KEY_LAB, if (mode in LAB_MODES) mode else "flat").apply()
    }
    /** Lab off. */
    fun parkLab(ctx: Context) = setLab(ctx, "flat")

    /** Cover-match theme. Default OFF. */
    fun coverMatch(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_MATCH, false)
    fun setCoverMatch(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(KEY_MATCH, on).apply()

    /** Share links without download. Default ON. */
    fun noDownload(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_NODL, true)
    fun setNoDownload(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(KEY_NODL, on).apply()

    // In-player volume slider value, 0..100. Shared across the UI (RadioModel)
    // and the playback service (which applies it as a software gain multiplied
    // with the trim-mode gain).
    const val KEY_VOLUME = "volume"
    /**
     * Clamped on read as well as on write, so an out-of-range value already in the file still
     * yields 0..100.
     */
    fun volume(ctx: Context): Int = prefs(ctx).getInt(KEY_VOLUME, 100).coerceIn(0, 100)
    fun setVolume(ctx: Context, value: Int) =
        prefs(ctx).edit().putInt(KEY_VOLUME, value.coerceIn(0, 100)).apply()
}
