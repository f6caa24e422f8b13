@file:JvmName("StationKt")

package ru.bravavia.app

import androidx.compose.ui.graphics.Color

/** Hex like #C6F000 → Compose Color (непрозрачный). */
fun String.toComposeColor(): Color {
    // An unparsable string falls back to black. Any alpha given in the hex is overridden: 0xFF is
    // ORed into the top byte, so the color is always opaque.
    val n = this.trim().removePrefix("#").toLongOrNull(16) ?: return Color.Black
    return Color(0xFF000000L or n)
}

fun ColorPair.bgColor(): Color = bg.toComposeColor()
fun ColorPair.fgColor(): Color = fg.toComposeColor()
