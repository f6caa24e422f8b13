/*
 * Groups one main ColorPair with a list of further swatch pairs.
 */
package ru.bravavia.app

data class CoverTheme(val pair: ColorPair, val swatches: List<ColorPair>)
