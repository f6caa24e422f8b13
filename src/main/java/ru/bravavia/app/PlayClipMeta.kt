/*
 * Requests clip metadata as JSON, URI-encoding the token so reserved characters survive.
 */
package ru.bravavia.app

import android.net.Uri

suspend fun playClipMeta(token: String) = Api.getJson("https://radio.example/clip.php?t=" + Uri.encode(token) + "&format=json")
