/*
 * Cleans now-playing strings: smartDedupe collapses repeated " - " segments, and split separates
 * the artist from the title.
 */
package ru.bravavia.app

object TrackText {

    /** Сворачивает повторы: "A - B - A - B" -> "A - B". */
    fun smartDedupe(raw: String): String {
        // Collapsing whitespace first means only a hyphen with spaces around it splits, so hyphens
        // inside words stay intact.
        val s = raw.replace(Regex("\\s+"), " ").trim()
        if (s.isEmpty()) return ""
        val parts = s.split(Regex("\\s+-\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size < 2) return s

        fun norm(x: String) = x.lowercase()
        val collapsed = mutableListOf<String>()
        for (p in parts) {
            // Adjacent parts are compared case-insensitively, and the first spelling is kept.
            if (collapsed.isNotEmpty() && norm(collapsed.last()) == norm(p)) continue
            collapsed.add(p)
        }
        if (collapsed.size >= 2 && collapsed.size % 2 == 0) {
            val half = collapsed.size / 2
            val a = collapsed.take(half).joinToString(" - ")
            val b = collapsed.drop(half).joinToString(" - ")
            // "A - B - A - B" has no adjacent repeats but four parts with equal halves, so it
            // returns "A - B".
            if (norm(a) == norm(b)) return a
        }
        if (collapsed.size >= 3) {
            val first = collapsed[0]
            val rest = collapsed.drop(1).joinToString(" - ")
            if (norm(rest).startsWith(norm("$first - "))) return rest
        }
        return collapsed.joinToString(" - ")
    }

    /** Разбор "Артист — Трек" (дефис, тире или эн-даш). */
    fun split(raw: String): Pair<String, String> {
        val text = raw.replace('\u00A0', ' ').trim()
        if (text.isEmpty() || text == "…" || text == "-" || text == "—" || text == "–") {
            return "" to ""
        }
        // A dash splits only with whitespace on both sides. Everything after the first separator
        // is rejoined with em dashes, so "A – B - C" gives ("A", "B — C"). Text with no separator
        // becomes the title, with an empty artist.
        val parts = text.split(Regex("\\s+[—–-]\\s+"))
        return if (parts.size >= 2) {
            parts[0].trim() to parts.drop(1).joinToString(" — ").trim()
        } else {
            "" to text
        }
    }
}
