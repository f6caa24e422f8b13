/*
 * Turns the bitmap into RGBA data via the model, then samples a theme from it.
 */
package ru.bravavia.app

import android.graphics.Bitmap

        private suspend fun applyTitleTheme(model: RadioModel, bm: Bitmap): CoverTheme? {
            val rgba = model.bitmapRgba(bm)
            return ColorEngine.sampleCoverTheme(rgba)
        }
