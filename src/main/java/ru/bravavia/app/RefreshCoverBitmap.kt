/*
 * Resolves the cover path to an absolute address, then loads its bitmap.
 */
package ru.bravavia.app

import android.graphics.Bitmap

        suspend fun refreshCoverBitmap(cover: String): Bitmap? =
            Api.loadBitmap(Api.abs(cover))
