/*
 * Defines a fixed catalogue of six stations, with lookup by id, mount or media id, and a stream
 * URL and brand colours derived from each station's fields. It encodes a station id plus a visual
 * scene into a short share code and decodes it back through two inverse letter maps. Hex colour
 * strings become opaque Compose colours.
 */
@file:JvmName("StationKt")

package ru.bravavia.app

import androidx.compose.ui.graphics.Color

data class Station(
    val id: Int,
    val name: String,
    val genre: String,
    val mount: String,
    val brandBg: String,
    val brandFg: String
) {
    val streamUrl: String get() = Api.streamUrl(mount)
    val brand: ColorPair get() = ColorPair(brandBg, brandFg)

    /**
     * Mount must match exactly, while the name is matched case-insensitively; isVisual holds only
     * for these two stations.
     */
    val isWarp: Boolean get() = mount == "warp" || name.equals("WARP", ignoreCase = true)
    val isBoc: Boolean get() = mount == "boc" || name.equals("BOC", ignoreCase = true)
    val isVisual: Boolean get() = isWarp || isBoc

    /**
     * BOC gets its own scenes, and every other station, visual or not, gets the WARP list.
     */
    fun scenes(): List<String> = if (isBoc) listOf("haze", "picnic", "seminar")
    else listOf("liquid", "super8", "forest")

    fun brandBackground(): Color = brandBg.toComposeColor()
    fun brandForeground(): Color = brandFg.toComposeColor()

    companion object {
        val all: List<Station> = listOf(
            Station(1, "RNDM", "ELECTRONIC / HIP-HOP / DOWNTEMPO", "rndm", "#C6F000", "#E6007E"),
            Station(2, "WARP", "IDM / ELECTRONIC", "warp", "#0E1B3A", "#F3ECD9"),
            Station(3, "BOC", "AMBIENT / ANALOG", "boc", "#0A0A0A", "#FFFFFF"),
            Station(4, "UTAH", "HOUSE / BREAKS", "utah", "#F26A1B", "#141414"),
            Station(5, "110", "MINIMAL / TECHNO", "110", "#B98CE8", "#3A1D5B"),
            Station(6, "DNB", "DRUM & BASS", "dnbass", "#E11B22", "#F3ECD9")
        )

        private val sceneLetter = mapOf("liquid" to "l", "super8" to "8", "forest" to "f", "haze" to "h", "picnic" to "p", "seminar" to "m")
        // Each letter is distinct, so inverting the map loses no scene.
        private val letterScene = sceneLetter.entries.associate { (k, v) -> v to k }

        // A null id equals no station id, so it returns null.
        fun byId(id: Int?): Station? = all.firstOrNull { it.id == id }
        fun byMount(mount: String): Station? = all.firstOrNull { it.mount.equals(mount, ignoreCase = true) }
        fun byMediaId(mediaId: String?): Station? = all.firstOrNull { it.id.toString() == mediaId }

        /** Короткий код: id станции + буква сцены (l/8/f/h/p/m). */
        fun shareCode(sid: Int, scene: String): String? {
            // The scene is matched case-insensitively and an unknown scene gives null; sid is not
            // checked, so (3, "Haze") gives "3h".
            val letter = sceneLetter[scene.lowercase()] ?: return null
            return "$sid$letter"
        }

        fun decodeShareCode(code: String): Pair<Int, String>? {
            val re = Regex("^([1-9][0-9]?)([a-z8])$")
            // Accepts ids 1 to 99 with no leading zero, then one letter. "12M" decodes to (12,
            // "seminar"), while "3x" passes the regex but has no scene and yields null. The id is
            // never checked against all.
            val m = re.matchEntire(code.lowercase()) ?: return null
            val scene = letterScene[m.groupValues[2]] ?: return null
            return m.groupValues[1].toInt() to scene
        }
    }
}

/** Hex like #C6F000 → Compose Color (непрозрачный). */
fun String.toComposeColor(): Color {
    // Unparseable text yields black; OR-ing 0xFF000000 forces full alpha, so "#C6F000" becomes
    // 0xFFC6F000.
    val n = this.trim().removePrefix("#").toLongOrNull(16) ?: return Color.Black
    return Color(0xFF000000L or n)
}

fun ColorPair.bgColor(): Color = bg.toComposeColor()
fun ColorPair.fgColor(): Color = fg.toComposeColor()
