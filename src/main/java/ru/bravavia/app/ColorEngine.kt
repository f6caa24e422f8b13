/*
 * Turns seeds, optional weather moods or cover-image pixels into background/foreground hex colour
 * pairs, choosing each foreground so its contrast ratio against the background reaches 4.5 where
 * the search can. palette and one draw every random choice from one seeded Rng in a fixed order,
 * so the same seed and mood always give the same colours. sampleCoverTheme first reduces pixels to
 * hue bins and dark, light and overall averages, then turns those statistics into pairs.
 * spreadListPairs takes those themes and picks, per row, the pair farthest from the other rows'
 * picks, moving its lightness when no candidate is far enough.
 */
package ru.bravavia.app

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.round

/** HSL → cоответствующий foreground с контрастом ≥4.5:1. */
object ColorEngine {
    data class Mood(
        val raining: Boolean = false,
        val snowing: Boolean = false,
        val foggy: Boolean = false,
        val stormy: Boolean = false,
        val cloudy: Boolean = false,
        val night: Boolean = false,
    )

    /**
     * Math.random() times 0xFFFFFFFF goes to Long and then to Int, so values above Int.MAX_VALUE
     * wrap to negatives and the whole 32-bit range can occur.
     */
    fun randomSeed(): Int = (Math.random() * 0xFFFFFFFFL).toLong().toInt()

    /**
     * Without a mood, hues are spread evenly around the wheel from a random start. Count 4 with a
     * start of 30 gives about 30, 120, 210 and 300, each jittered by up to ±7 degrees. With a
     * mood, 45% of hues fall within ±24 of the bias accent and the rest come from the mood's hue
     * ranges.
     */
    fun palette(count: Int, seed: Int, mood: Mood?): List<ColorPair> {
        val rng = Rng(seed)
        val b = weatherBias(mood, rng)
        val baseHue = rng.next() * 360
        /**
         * Weather tiers are made for at least six entries. The fixed set is shuffled, and index i
         * % size reuses tiers once count passes six.
         */
        val tiers = if (b != null) randomTiers(rng, b.lMin, b.lMax, maxOf(count, 6))
        else doubleArrayOf(0.14, 0.24, 0.44, 0.56, 0.68, 0.80).also { shuffle(rng, it) }
        return List(count) { i ->
            val hue = if (b != null)
                (if (rng.next() < 0.45) b.accent + (rng.next() - 0.5) * 48
                 else hueInRanges(rng, b.hueRanges))
            else 360.0 / count * i + baseHue + (rng.next() - 0.5) * 14
            // Adds up to ±0.025 of lightness jitter. card later clamps the value to 0.04..0.96.
            val L = tiers[i % tiers.size] + (rng.next() - 0.5) * 0.05
            card(hue, L, rng, b)
        }
    }

    /**
     * Gives a single pair from the same seed and mood rules as palette. Under a mood, lightness is
     * uniform across the mood band, and the accent is chosen half the time instead of 45%.
     */
    fun one(seed: Int, mood: Mood?): ColorPair {
        val rng = Rng(seed)
        val b = weatherBias(mood, rng)
        val L: Double
        val hue: Double
        if (b != null) {
            L = b.lMin + rng.next() * (b.lMax - b.lMin)
            hue = if (rng.next() < 0.5) b.accent + (rng.next() - 0.5) * 48 else hueInRanges(rng, b.hueRanges)
        } else {
            val tiers = doubleArrayOf(0.14, 0.24, 0.44, 0.56, 0.68, 0.80)
            L = tiers[(rng.next() * tiers.size).toInt()] + (rng.next() - 0.5) * 0.05
            hue = rng.next() * 360
        }
        return card(hue, L, rng, b)
    }

    /**
     * RGBA обложки → согласованная палитра.
     * Приоритет: цветные пиксели из центра; если в центре нет выраженного оттенка, смотрим весь
     * кадр (в т.ч. края); при заметной доле чёрных/белых пикселей в [CoverTheme.swatches]
     * добавляются тёмная и светлая пары.
     */
    fun sampleCoverTheme(rgba: IntArray): CoverTheme? {
        // A null result means fewer than four opaque pixels, or no pair could be formed.
        val s = collectCoverStats(rgba) ?: return null
        val basePair = pairFromStats(s) ?: return null
        // Uses the centre bins when the centre has any scoring hue, so the swatch ranking follows
        // the same area that pairFromStats prefers.
        val bins = if (bestHue(s.inner) != null) s.inner else s.all
        val ranked = bins.map { it to hueScore(it) }.filter { it.second > 0 }.sortedByDescending { it.second }
        val picked = ArrayList<ColorPair>()
        fun push(p: ColorPair?) {
            if (p == null || p.bg.isEmpty()) return
            // Skips a pair within distance 0.12 of one already kept, so the swatches differ
            // visibly.
            if (picked.any { pairDist(it, p) < 0.12 }) return
            picked.add(p)
        }
        push(basePair)
        for (i in ranked.indices) {
            // The cap is checked only in this loop, so the dark and light pairs below can take the
            // swatch list past six.
            if (picked.size >= 6) break
            push(pairFromBin(ranked[i].first))
        }
        val wTot = s.n
        val darkWeight = s.dark.w / wTot
        val lightWeight = s.light.w / wTot
        // The dark or light average is added only when at least 12% of opaque pixels fall in that
        // band.
        if (s.dark.w > 0.001 && darkWeight >= 0.12) {
            push(pairFromRgb(doubleArrayOf(s.dark.r / s.dark.w, s.dark.g / s.dark.w, s.dark.b / s.dark.w)))
        }
        if (s.light.w > 0.001 && lightWeight >= 0.12) {
            push(pairFromRgb(doubleArrayOf(s.light.r / s.light.w, s.light.g / s.light.w, s.light.b / s.light.w)))
        }
        return CoverTheme(pair = basePair, swatches = picked)
    }

    /** Для каждой строки списка выбирает пару, как можно дальше отстоящую от пар остальных строк. */
    fun spreadListPairs(rows: List<CoverTheme>): List<ColorPair> {
        // Each row's candidates are its main pair plus the swatches, with near-duplicates under
        // 0.10 removed. The list is never empty, because the main pair is added back when the
        // filter drops everything.
        if (rows.isEmpty()) return emptyList()
        val cands = rows.map { row ->
            val all = ArrayList<ColorPair>()
            fun add(p: ColorPair?) {
                if (p == null || p.bg.isEmpty()) return
                if (all.any { pairDist(it, p) < 0.10 }) return
                all.add(p)
            }
            add(row.pair)
            row.swatches.forEach(::add)
            if (all.isEmpty()) all.add(row.pair)
            all
        }
        val chosen = cands.map { it[0] }.toMutableList()
        // Four passes update the rows in order, and each row is measured against the choices
        // already updated in this pass. Choices can then settle, since moving one row changes what
        // its neighbours see.
        for (pass in 0 until 4) {
            for (i in chosen.indices) {
                if (cands[i].isEmpty()) continue
                val others = chosen.filterIndexed { j, p -> j != i && p.bg.isNotEmpty() }
                chosen[i] = pickFarthestPair(cands[i], others)
            }
        }
        return chosen
    }

    // MARK: - погодный bias (hueRanges + полосы lMin/lMax)
    private class Bias(
        val hueRanges: List<Pair<Double, Double>>,
        val accent: Double, val lMin: Double, val lMax: Double,
        val satMin: Double, val satMax: Double,
    )

    /**
     * Returns null when no flag is set, which puts callers on their unbiased path. Only the first
     * matching case applies, in this order: stormy, snowing, raining, foggy, night, cloudy. Night
     * narrows the lightness band inside stormy, snowing and raining. The accent is drawn here and
     * uses the Rng before any caller draw, so the order of draws matters for reproducibility.
     */
    private fun weatherBias(mood: Mood?, rng: Rng): Bias? {
        if (mood == null) return null
        if (!mood.raining && !mood.snowing && !mood.night && !mood.foggy && !mood.stormy && !mood.cloudy) return null
        var hueRanges = listOf(0.0 to 360.0); var lMin = 0.14; var lMax = 0.80
        var satMin = 0.25; var satMax = 0.95
        when {
            mood.stormy -> {
                hueRanges = listOf(230.0 to 280.0, 280.0 to 320.0, 200.0 to 230.0)
                lMin = 0.04; lMax = if (mood.night) 0.36 else 0.42; satMin = 0.35; satMax = 0.90
            }
            mood.snowing -> {
                hueRanges = listOf(190.0 to 220.0, 210.0 to 245.0, 175.0 to 200.0)
                lMin = if (mood.night) 0.14 else 0.48; lMax = if (mood.night) 0.70 else 0.93
                satMin = 0.08; satMax = 0.45
            }
            mood.raining -> {
                hueRanges = listOf(175.0 to 205.0, 200.0 to 230.0, 220.0 to 250.0, 155.0 to 180.0)
                lMin = if (mood.night) 0.05 else 0.08; lMax = if (mood.night) 0.42 else 0.58
                satMin = 0.18; satMax = 0.78
            }
            mood.foggy -> {
                hueRanges = listOf(180.0 to 220.0, 200.0 to 240.0, 160.0 to 190.0)
                lMin = 0.22; lMax = 0.72; satMin = 0.06; satMax = 0.38
            }
            mood.night -> {
                hueRanges = listOf(200.0 to 250.0, 250.0 to 300.0, 300.0 to 340.0, 140.0 to 180.0, 0.0 to 30.0)
                lMin = 0.04; lMax = 0.48; satMin = 0.30; satMax = 0.95
            }
            mood.cloudy -> {
                hueRanges = listOf(190.0 to 230.0, 210.0 to 250.0, 160.0 to 200.0, 240.0 to 270.0)
                lMin = 0.14; lMax = 0.70; satMin = 0.15; satMax = 0.70
            }
        }
        return Bias(hueRanges, hueInRanges(rng, hueRanges), lMin, lMax, satMin, satMax)
    }

    private fun hueInRanges(rng: Rng, ranges: List<Pair<Double, Double>>): Double {
        // Picks a range with equal chance regardless of width, then picks a hue uniformly inside
        // it.
        val r = ranges[(rng.next() * ranges.size).toInt()]
        return r.first + rng.next() * (r.second - r.first)
    }

    /** Случайные яркости в полосе погоды. */
    private fun randomTiers(rng: Rng, lMin: Double, lMax: Double, count: Int): DoubleArray {
        // The upper bound is kept at least 0.08 above the lower one, so a narrow mood band still
        // gives some spread.
        val lo = lMin.coerceIn(0.04, 0.95)
        val hi = lMax.coerceIn(lo + 0.08, 0.96)
        val tiers = DoubleArray(count) { i ->
            val t = i.toDouble() / maxOf(count - 1, 1)
            val base = lo + (hi - lo) * t
            (base + (rng.next() - 0.5) * (hi - lo) * 0.35).coerceIn(lo, hi)
        }
        shuffle(rng, tiers)
        return tiers
    }

    private fun shuffle(rng: Rng, tiers: DoubleArray) {
        // Does an in-place Fisher–Yates shuffle driven by the shared Rng.
        for (i in tiers.lastIndex downTo 1) {
            val j = (rng.next() * (i + 1)).toInt()
            val tmp = tiers[i]; tiers[i] = tiers[j]; tiers[j] = tmp
        }
    }

    private fun card(hue: Double, l: Double, rng: Rng, b: Bias?): ColorPair {
        // The distance to the nearer extreme of lightness is measured on the unclamped value.
        // Near-black or near-white cards get lower saturation: minus 0.15 without a mood, or times
        // 0.75 inside the mood's range.
        val edge = minOf(l, 1.0 - l)
        val Ll = l.coerceIn(0.04, 0.96)
        var sat = (0.5 + rng.next() * 0.45 - if (edge < 0.20) 0.15 else 0.0).coerceIn(0.25, 0.95)
        if (b != null) {
            sat = (b.satMin + rng.next() * (b.satMax - b.satMin)).coerceIn(b.satMin, b.satMax)
            if (edge < 0.12) sat = (sat * 0.75).coerceIn(b.satMin, b.satMax)
        }
        val bg = hsl(hue, sat, Ll)
        return ColorPair(bg, pickForeground(bg, 4.5))
    }

    private fun pickForeground(bgHex: String, minContrast: Double): String {
        val bgHsl = rgbToHsl(hexToRgb(bgHex))
        val bgLum = luminance(hexToRgb(bgHex))
        // The foreground starts from the complementary hue, with saturation raised slightly and
        // kept in 0.25..0.95.
        val hue = (bgHsl[0] + 180) % 360
        val sat = (bgHsl[1] * 0.9 + 0.15).coerceIn(0.25, 0.95)
        // A dark background (luminance below 0.28) searches upward from L 0.60. Otherwise the
        // search goes down from 0.44, 0.04 at a time over 16 steps, clamped to 0.04..0.96.
        val away = if (bgLum < 0.28) 1.0 else -1.0
        // Сначала уходим от яркости фона, потом пробуем обратное направление
        for (dir in doubleArrayOf(away, -away)) {
            var l = if (dir > 0) 0.60 else 0.44
            repeat(16) {
                val c = hsl(hue, sat, l)
                if (contrast(bgHex, c) >= minContrast) return c
                l = (l + dir * 0.04).coerceIn(0.04, 0.96)
            }
        }
        // When neither direction reaches the ratio, the fixed cream and ink colours are tried.
        // Pure white or black is returned as a last resort, even if it is still under the minimum.
        val cream = "#F3ECD9"; val ink = "#0A0A0A"
        val fallback = if (contrast(bgHex, cream) >= contrast(bgHex, ink)) cream else ink
        if (contrast(bgHex, fallback) >= minContrast) return fallback
        return if (contrast(bgHex, "#FFFFFF") >= contrast(bgHex, "#000000")) "#FFFFFF" else "#000000"
    }

    private fun pairFromRgb(rgb: DoubleArray, minContrast: Double = 4.5): ColorPair {
        // Extreme inputs are snapped inward. Lightness above 0.97 becomes 0.92 and below 0.03
        // becomes 0.07, so the background never sits at pure white or black. Saturation below 0.07
        // is treated as grey.
        val hsl = rgbToHsl(rgb); var l = clamp(hsl[2], 0.05, 0.94)
        if (hsl[2] > 0.97) l = 0.92
        if (hsl[2] < 0.03) l = 0.07
        val sat = if (hsl[1] < 0.07) 0.0 else clamp(hsl[1], 0.04, 0.92)
        val bg = hsl(hsl[0], sat, l)
        return ColorPair(bg, pickForeground(bg, minContrast))
    }

    /**
     * Hue bin: n counts pixels and r/g/b are plain sums for averaging, while w sums the per-pixel
     * weight used for scoring.
     */
    private class Bin(var n: Int = 0, var w: Double = 0.0, var r: Double = 0.0, var g: Double = 0.0, var b: Double = 0.0)
    private class Acc(var w: Double = 0.0, var r: Double = 0.0, var g: Double = 0.0, var b: Double = 0.0)
    private class Stats(
        val inner: List<Bin>, val all: List<Bin>, val dark: Acc, val light: Acc, val field: Acc,
        val n: Double, val chromaN: Double,
    )

    /**
     * Uses 24 bins of 15 degrees each. Hue 200 lands in bin 13.
     */
    private fun emptyBins(): List<Bin> = List(24) { Bin() }

    private fun collectCoverStats(data: IntArray): Stats? {
        // The input is read as interleaved RGBA with four ints per pixel. Pixel coordinates are
        // used only when the pixel count is a perfect square.
        if (data.size < 4) return null
        val n0 = data.size / 4; val side = round(kotlin.math.sqrt(n0.toDouble())).toInt(); val square = side * side == n0
        // The rim is 12% of the side, at least 1. A 100×100 image has a rim of 12, so columns and
        // rows 12..87 count as the centre.
        val rim = if (square) maxOf(1, round(side * 0.12).toInt()) else 0
        val inner = emptyBins(); val all = emptyBins()
        val dark = Acc(); val light = Acc(); val field = Acc()
        var n = 0.0; var chromaN = 0.0
        var p = 0
        var i = 0
        while (i < data.size) {
            // Pixels with alpha under 140 are ignored entirely, and p still advances so
            // coordinates stay correct.
            if (data[i + 3] < 140) { i += 4; p++; continue }
            val r = data[i].toDouble(); val g = data[i + 1].toDouble(); val b = data[i + 2].toDouble()
            val hsl = rgbToHsl(doubleArrayOf(r, g, b)); val weight = 1.0
            n += weight; addWeighted(field, r, g, b, weight)
            when {
                // Dark (L ≤ 0.14) and light (L ≥ 0.86) totals include pixels of any saturation.
                hsl[2] <= 0.14 -> addWeighted(dark, r, g, b, weight)
                hsl[2] >= 0.86 -> addWeighted(light, r, g, b, weight)
            }
            // Greys and near-extreme pixels are counted in n but left out of the hue bins and
            // chromaN.
            if (hsl[1] < 0.10 || hsl[2] <= 0.16 || hsl[2] >= 0.90) { i += 4; p++; continue }
            chromaN += weight
            // Weights by saturation squared times lightness, so vivid, lighter pixels score higher
            // than dull dark ones of the same hue.
            val w = hsl[1] * hsl[1] * hsl[2]
            val bin = (((hsl[0] % 360) + 360) % 360 / 15).toInt() % 24
            addHue(all[bin], r, g, b, w)
            val x = if (square) p % side else 0; val y = if (square) p / side else 0
            val onRim = square && (x < rim || x >= side - rim || y < rim || y >= side - rim)
            if (!onRim) addHue(inner[bin], r, g, b, w)
            i += 4; p++
        }
        if (n < 4) return null
        return Stats(inner, all, dark, light, field, n, chromaN)
    }

    /**
     * Order of choices: a mostly dark (≥42%) or mostly light image with under 28% chroma takes
     * that average. Otherwise the strongest centre hue is used, falling back to the strongest
     * overall hue. Then dark or light at ≥55%, then the mean of all opaque pixels. For example,
     * 50% dark with 20% chroma returns the dark average.
     */
    private fun pairFromStats(c: Stats): ColorPair? {
        val wTot = c.n
        val chromaRatio = c.chromaN / wTot
        val darkRatio = c.dark.w / wTot
        val lightRatio = c.light.w / wTot
        if (darkRatio >= 0.42 && darkRatio >= lightRatio && chromaRatio < 0.28) {
            if (c.dark.w > 0) return pairFromRgb(doubleArrayOf(c.dark.r / c.dark.w, c.dark.g / c.dark.w, c.dark.b / c.dark.w))
        }
        if (lightRatio >= 0.42 && chromaRatio < 0.28) {
            if (c.light.w > 0) return pairFromRgb(doubleArrayOf(c.light.r / c.light.w, c.light.g / c.light.w, c.light.b / c.light.w))
        }
        val hue = bestHue(c.inner) ?: bestHue(c.all)
        if (hue != null) return pairFromBin(hue)
        if (darkRatio >= 0.55 && c.dark.w > 0) return pairFromRgb(doubleArrayOf(c.dark.r / c.dark.w, c.dark.g / c.dark.w, c.dark.b / c.dark.w))
        if (lightRatio >= 0.55 && c.light.w > 0) return pairFromRgb(doubleArrayOf(c.light.r / c.light.w, c.light.g / c.light.w, c.light.b / c.light.w))
        if (c.field.w < 0.001) return null
        return pairFromRgb(doubleArrayOf(c.field.r / c.field.w, c.field.g / c.field.w, c.field.b / c.field.w))
    }

    private fun addWeighted(acc: Acc, r: Double, g: Double, b: Double, w: Double) {
        acc.w += w; acc.r += r * w; acc.g += g * w; acc.b += b * w
    }

    private fun addHue(bin: Bin, r: Double, g: Double, b: Double, w: Double) {
        bin.n++; bin.w += w; bin.r += r; bin.g += g; bin.b += b
    }

    /**
     * A bin needs at least four pixels. The score is mean weight times n^0.55, so count helps with
     * diminishing returns: 16 pixels with mean weight 0.2 score about 0.2 × 4.6 ≈ 0.92.
     */
    private fun hueScore(bin: Bin): Double {
        if (bin.n < 4) return 0.0
        return bin.w / bin.n * bin.n.toDouble().pow(0.55)
    }

    private fun bestHue(bins: List<Bin>): Bin? {
        // Ties keep the earlier bin. An all-zero set returns null.
        var best = bins[0]; var score = hueScore(best)
        for (j in 1 until bins.size) {
            val s = hueScore(bins[j])
            if (s > score) { score = s; best = bins[j] }
        }
        return if (score > 0) best else null
    }

    private fun pairFromBin(bin: Bin): ColorPair? {
        if (bin.n < 1) return null
        return pairFromRgb(doubleArrayOf(bin.r / bin.n, bin.g / bin.n, bin.b / bin.n))
    }

    private fun hslOfPair(pair: ColorPair): DoubleArray = rgbToHsl(hexToRgb(pair.bg))

    /**
     * Hue difference goes the short way around the wheel and is scaled to 0..1. For example, hues
     * 10 and 350 differ by 20, giving 0.11 × 1.55 ≈ 0.17. Lightness counts more than saturation.
     */
    private fun pairDist(a: ColorPair, b: ColorPair): Double {
        val ha = hslOfPair(a); val hb = hslOfPair(b)
        var dh = abs(ha[0] - hb[0])
        if (dh > 180) dh = 360 - dh
        return (dh / 180.0) * 1.55 + abs(ha[2] - hb[2]) * 1.15 + abs(ha[1] - hb[1]) * 0.45
    }

    private fun minPairDist(cand: ColorPair, others: List<ColorPair>): Double {
        // An empty list gives 99, larger than any real distance, so a lone candidate always wins.
        if (others.isEmpty()) return 99.0
        var dmin = pairDist(cand, others[0])
        for (k in 1 until others.size) dmin = minOf(dmin, pairDist(cand, others[k]))
        return dmin
    }

    private fun nudgePairFromUsed(pair: ColorPair, used: List<ColorPair>): ColorPair {
        val hsl = hslOfPair(pair); val sat2 = if (hsl[1] < 0.07) 0.0 else clamp(hsl[1], 0.04, 0.92)
        var best = pair; var bestD = minPairDist(pair, used)
        // Steps lightness 0.05 at a time, up then down, up to 12 steps each, within 0.06..0.92,
        // and rebuilds the foreground each time. It returns the first variant at distance ≥ 0.34
        // from every used pair. Otherwise it returns the farthest one seen, which may be the input
        // unchanged.
        for (dir in intArrayOf(1, -1)) for (step in 1..12) {
            val l2 = clamp(hsl[2] + dir * step * 0.05, 0.06, 0.92)
            val bg = hsl(hsl[0], sat2, l2)
            val cand = ColorPair(bg, pickForeground(bg, 4.5))
            val d = minPairDist(cand, used)
            if (d > bestD) { bestD = d; best = cand }
            if (d >= 0.34) return cand
        }
        return best
    }

    private fun pickFarthestPair(cands: List<ColorPair>, others: List<ColorPair>): ColorPair {
        var best = cands[0]; var bestD = -1.0; var bestSat = -1.0
        for (c in cands) {
            val d = minPairDist(c, others)
            val sat = hslOfPair(c)[1]
            // Distances within 0.02 count as a tie, and the more saturated background wins the
            // tie.
            if (d > bestD + 0.02 || (abs(d - bestD) <= 0.02 && sat > bestSat)) {
                best = c; bestD = d; bestSat = sat
            }
        }
        // When even the best candidate is closer than 0.30 to another row, its lightness is moved
        // rather than accepting a clash.
        if (others.isNotEmpty() && bestD < 0.30) return nudgePairFromUsed(best, others)
        return best
    }

    // MARK: - генератор + математика цвета

    private class Rng(private var s: Int) {
        /**
         * Advances a 32-bit state with wrapping Int arithmetic and mixes it. The unsigned result
         * is divided by 2^32, giving a value in [0, 1).
         */
        fun next(): Double {
            s += 0x6D2B79F5.toInt()
            var t = (s xor (s ushr 15)) * (s or 1)
            t = t xor (((t ushr 7) xor t) * (t or 0x3D)) + t
            val v = ((t xor (t ushr 14)).toLong() and 0xFFFFFFFFL).toDouble()
            return v / 4294967296.0
        }
    }

    fun clamp(v: Double, lo: Double, hi: Double) = if (v < lo) lo else if (v > hi) hi else v

    private fun hexToRgb(hex: String): DoubleArray {
        // Expects "#RRGGBB", with the leading # optional, and parses it as hexadecimal.
        val v = hex.removePrefix("#").toLong(16)
        return doubleArrayOf(((v shr 16) and 0xFF).toDouble(), ((v shr 8) and 0xFF).toDouble(), (v and 0xFF).toDouble())
    }

    private fun rgbToHex(rgb: DoubleArray): String =
        "#" + rgb.joinToString("") { c ->
            round(clamp(c, 0.0, 255.0)).toInt().toString(16).let { if (it.length == 1) "0$it" else it }
        }.uppercase()

    private fun hsl(h: Double, s: Double, l: Double): String = rgbToHex(hslToRgb(h, clamp(s, 0.0, 1.0), clamp(l, 0.0, 1.0)))

    private fun hslToRgb(h0: Double, s: Double, l: Double): DoubleArray {
        // Normalises any hue, including negatives from accent jitter, into 0..1 of a full turn.
        val h = (((h0 % 360) + 360) % 360) / 360.0
        if (s == 0.0) { val v = 255 * l; return doubleArrayOf(v, v, v) }
        val q = if (l < 0.5) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        fun hue2rgb(t0: Double): Double {
            var t = t0
            if (t < 0) t += 1.0
            if (t > 1) t -= 1.0
            return when {
                t < 1.0 / 6 -> p + (q - p) * 6 * t
                t < 1.0 / 2 -> q
                t < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - t) * 6
                else -> p
            }
        }
        return doubleArrayOf(255 * hue2rgb(h + 1.0 / 3), 255 * hue2rgb(h), 255 * hue2rgb(h - 1.0 / 3))
    }

    private fun rgbToHsl(rgb: DoubleArray): DoubleArray {
        val r = rgb[0] / 255; val g = rgb[1] / 255; val b = rgb[2] / 255
        val max = maxOf(r, g, b); val min = minOf(r, g, b)
        val l = (max + min) / 2
        // Greys return hue and saturation 0, which pairFromRgb and pairDist then treat as hue 0.
        if (max == min) return doubleArrayOf(0.0, 0.0, l)
        val d = max - min
        val s = d / (if (l > 0.5) 2 - max - min else max + min)
        val h = when (max) {
            // Hue is computed in sixths of the wheel before the final ×60. The +6 keeps
            // red-dominant hues non-negative.
            r -> (g - b) / d + (if (g < b) 6 else 0)
            g -> (b - r) / d + 2
            else -> (r - g) / d + 4
        }
        return doubleArrayOf(h * 60, s, l)
    }

    private fun luminance(rgb: DoubleArray): Double {
        // Linearises each sRGB channel and weights green most, giving relative luminance in 0..1.
        val vals = rgb.map { v ->
            val c = v / 255
            if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * vals[0] + 0.7152 * vals[1] + 0.0722 * vals[2]
    }

    private fun contrast(hexA: String, hexB: String): Double {
        val a = luminance(hexToRgb(hexA)); val b = luminance(hexToRgb(hexB))
        // The result runs from 1 for identical colours up to 21 for black against white.
        return (maxOf(a, b) + 0.05) / (minOf(a, b) + 0.05)
    }
}
