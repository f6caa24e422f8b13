/*
 * Pure JVM tests, without the Robolectric runner that AppTest uses. Each one calls a rule with
 * fixed inputs and checks exact outputs, round trips or bounds, and the colour tests add a WCAG
 * contrast check written here.
 */
package ru.bravavia.app

import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on that need no Android: track text, share codes, colours, the fader. */
class RulesTest {
    @Test fun smartDedupeFoldsRepeatsAndKeepsTheRest() {
        // Repeated parts collapse case-insensitively and spacing is normalised. Distinct parts
        // keep their order, a dash inside a word such as Jay-Z is not a separator, and blank input
        // gives an empty result.
        assertEquals("A - B", TrackText.smartDedupe("A - B - A - B"))
        assertEquals("A - B", TrackText.smartDedupe("A  -  a - B"))
        assertEquals("X - Y - Z", TrackText.smartDedupe("X - X - Y - Z"))
        assertEquals("Jay-Z - Song", TrackText.smartDedupe(" Jay-Z\t-  Song "))
        assertEquals("", TrackText.smartDedupe("   "))
    }

    @Test fun splitTakesTheArtistBeforeTheFirstSpacedDash() {
        // Spaced hyphens, en dashes and em dashes all separate, and only the first one splits.
        // Later separators in the title come out as em dashes. With no spaced dash the artist is
        // empty, and no-break spaces count as spaces.
        assertEquals("Artist" to "Title", TrackText.split("Artist — Title"))
        assertEquals("A" to "B — C", TrackText.split("A - B – C"))
        assertEquals("" to "Jay-Z", TrackText.split("Jay-Z"))
        assertEquals("" to "", TrackText.split("\u00A0-\u00A0"))
    }

    @Test fun shareCodesRoundTripAndRejectWhatTheyCannotHold() {
        for (s in Station.all) for (scene in listOf("liquid", "super8", "forest", "haze", "picnic", "seminar"))
            // Every station with each of the six scenes must survive encoding and then decoding.
            assertEquals(s.id to scene, Station.decodeShareCode(Station.shareCode(s.id, scene)!!))
        // Scene names are matched regardless of case, and unknown scenes give null.
        assertEquals("3h", Station.shareCode(3, "HAZE"))
        assertNull(Station.shareCode(3, "disco"))
        // Decoding rejects ids 0 and 100, an unknown letter, a missing letter or id, and empty
        // input.
        for (bad in listOf("0l", "100l", "3x", "3", "l3", "")) assertNull(bad, Station.decodeShareCode(bad))
    }

    /**
     * WCAG relative luminance: each channel is scaled to 0..1, linearised, and weighted 0.2126,
     * 0.7152 and 0.0722.
     */
    private fun luminance(hex: String) = hex.removePrefix("#").chunked(2).map { it.toInt(16) / 255.0 }
        .map { if (it <= 0.03928) it / 12.92 else ((it + 0.055) / 1.055).pow(2.4) }.let { 0.2126 * it[0] + 0.7152 * it[1] + 0.0722 * it[2] }

    /**
     * (lighter + 0.05) / (darker + 0.05). Black on white gives 21, and 4.5 is the threshold
     * asserted below.
     */
    private fun contrast(p: ColorPair) = listOf(luminance(p.bg), luminance(p.fg)).sorted().let { (lo, hi) -> (hi + 0.05) / (lo + 0.05) }

    @Test fun palettesComeBackFromTheirSeedAndKeepTextReadable() {
        val stormyNight = ColorEngine.Mood(raining = true, stormy = true, night = true)
        for (mood in listOf(null, stormyNight, ColorEngine.Mood(foggy = true))) for (seed in listOf(1, -7, 123456789)) {
            val p = ColorEngine.palette(6, seed, mood)
            // The same seed and mood must give the same palette, and every pair, one() included,
            // must reach a contrast of 4.5.
            assertEquals(p, ColorEngine.palette(6, seed, mood))
            (p + ColorEngine.one(seed, mood)).forEach { assertTrue("$it", contrast(it) >= 4.5) }
        }
        assertNotEquals(ColorEngine.palette(6, 1, null), ColorEngine.palette(6, 2, null))
        assertNotEquals(ColorEngine.palette(6, 1, null), ColorEngine.palette(6, 1, stormyNight))
    }

    /** RGBA of a square field with a centred disc. */
    private fun cover(field: Int, disc: Int, size: Int = 48) = IntArray(size * size * 4) { i ->
        val px = i / 4; val x = px % size - size / 2; val y = px / size - size / 2
        // Pixels inside radius size/4 take the disc colour. With size 48 that is radius 12 around
        // the centre.
        val c = if (x * x + y * y < (size / 4) * (size / 4)) disc else field
        // Bytes run R, G, B from the top of the colour down, then alpha 255, so 0xD02020 gives
        // 208, 32, 32, 255.
        if (i % 4 == 3) 255 else (c shr (16 - 8 * (i % 4))) and 0xFF
    }

    @Test fun coverThemesTakeTheCoversColoursAndListRowsStayApart() {
        val red = ColorEngine.sampleCoverTheme(cover(0xD02020, 0x2040C0))!!
        val (r, g, b) = red.pair.bg.removePrefix("#").chunked(2).map { it.toInt(16) }
        // The sampled background must be dominated by red or by blue, the two colours of the
        // cover.
        assertTrue(red.pair.bg, r > g && r > b || b > r && b > g)
        assertTrue(contrast(red.pair) >= 4.5)
        // An image with every byte zero, alpha included, yields no theme.
        assertNull(ColorEngine.sampleCoverTheme(IntArray(48 * 48 * 4)))
        val twin = ColorEngine.sampleCoverTheme(cover(0xD02020, 0x2040C0))!!
        // Two identical themes must still get distinct list rows.
        val rows = ColorEngine.spreadListPairs(listOf(red, twin))
        assertEquals(2, rows.size)
        assertNotEquals(rows[0], rows[1])
    }

    @Test fun theFaderMapsHeightToVolumeWithinItsTrack() {
        // In a track of height 120, y 30 gives 75. Above the top clamps to 100 and below the
        // bottom to 0.
        assertEquals(75, volumeFromY(30f, 120f))
        assertEquals(100, volumeFromY(-40f, 120f))
        assertEquals(0, volumeFromY(500f, 120f))
    }

    @Test fun trimGainsAreMinusSixAndMinusEightDecibels() {
        // 10^(−6/20) ≈ 0.501 and 10^(−8/20) ≈ 0.398. Every other mode, an unknown one included, is
        // unity.
        assertEquals(0.501f, LoudnessFx.trimGain("trim6"), 0.001f)
        assertEquals(0.398f, LoudnessFx.trimGain("trim8"), 0.001f)
        for (m in listOf("flat", "dry", "agc", "bogus")) assertEquals(1f, LoudnessFx.trimGain(m))
    }
}
