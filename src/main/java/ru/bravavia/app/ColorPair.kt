/*
 * Immutable value pairing two strings, bg and fg, with data-class equality.
 */
package ru.bravavia.app

data class ColorPair(val bg: String, val fg: String)
