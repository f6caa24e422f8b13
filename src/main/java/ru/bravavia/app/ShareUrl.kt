/*
 * With pinTrack set, a clip is tried first; a null result falls back to the station link with the
 * flag true.
 */
package ru.bravavia.app

private suspend fun shareUrl(pinTrack: Boolean, model: RadioModel, station: Station): String? {
            return if (pinTrack) model.createClip(station) ?: model.stationShareUrl(station, true)
            else model.stationShareUrl(station, false)
        }
