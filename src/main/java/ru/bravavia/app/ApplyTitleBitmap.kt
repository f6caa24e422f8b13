/*
 * Fetches a bitmap, handing the given address to the loader unchanged.
 */
package ru.bravavia.app

import android.graphics.Bitmap

private suspend fun applyTitleBitmap(abs: String): Bitmap? = Api.loadBitmap(abs)
