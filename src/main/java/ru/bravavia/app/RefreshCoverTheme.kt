/*
 * Converts the cover bitmap to RGBA via the model, then samples its theme.
 */
package ru.bravavia.app

import android.graphics.Bitmap

        private suspend fun refreshCoverTheme(model: RadioModel, bm: Bitmap): CoverTheme? {
            val rgba = model.bitmapRgba(bm)
            return ColorEngine.sampleCoverTheme(rgba)
        }
