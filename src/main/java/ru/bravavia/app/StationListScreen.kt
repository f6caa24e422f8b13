/*
 * Draws the station list from a RadioModel. It reads rev, playingId and the weather line, then
 * stacks an optional weather strip, one weighted band per station, a mini bar while radio.playing
 * is non-null, and a bottom strip. Taps go back to the model either as calls (select, toggle,
 * switchStation) or as flag writes (settingsOpen, appsOpen, volOpen). The only local state is the
 * interaction source remembered in MiniHit. Colours come from radio.listColor per station, so a
 * band and its mini bar match. The settings cog is drawn in exactly one of two places, depending
 * on whether the weather line is blank.
 */
package ru.bravavia.app

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared palette: Lime for strip text, Charcoal for the top and bottom strips, Cream for the cog
 * icon and the mini bar's top rule.
 */
private val Lime = Color(0xFFC6F000)
private val Charcoal = Color(0xFF121212)
private val Cream = Color(0xFFF3ECD9)

/**
 * The station list: an optional weather strip, one band per station, the mini bar for the
 * playing station and the "get app" strip at the bottom.
 */
@Composable
fun StationListScreen(radio: RadioModel) {
    // Model values are read once per composition; rev is only consumed by the check at the end of
    // the column.
    val rev = radio.rev
    val playingId = radio.playingId
    val weatherLine = radio.weatherLine()

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0A)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The strip appears only when the line has non-whitespace text, and the floating cog below
        // uses the opposite test, so exactly one cog is composed.
        if (weatherLine.isNotBlank()) {
            // Charcoal weather strip with the settings cog at its end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Charcoal)
                    .windowInsetsPadding(WindowInsets.statusBars) // edge-to-edge under the bar
                    .height(36.dp)
                    .padding(start = 14.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text all width left after the 28 dp cog, so a long line
                // ends in an ellipsis rather than pushing the cog off.
                Text(
                    text = weatherLine.uppercase(),
                    color = Lime,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.1.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                SettingsHit(onClick = { radio.settingsOpen = true })
            }
        }

        // Bands stack top-aligned; the live station's band gets a larger weight.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Bands split the box height by weight. With four stations and one live, the total
                // is 4.3, so the live band gets 1.3/4.3 ≈ 30 % and each other band 1/4.3 ≈ 23 %;
                // with none live all shares are equal.
                Station.all.forEach { station ->
                    val live = playingId == station.id
                    // playing is true only for the live band while the model reports isPlaying, so
                    // a live but stopped band shows a dimmed accent.
                    StationBand(
                        station = station,
                        pair = radio.listColor(station),
                        live = live,
                        playing = live && radio.isPlaying,
                        modifier = Modifier.weight(if (live) 1.3f else 1.0f),
                        onClick = { radio.select(station) },
                    )
                }
            }
            // No weather strip: the settings cog floats at the top end of the band stack.
            if (weatherLine.isBlank()) {
                // Placed after the band column in the same Box, so it draws above the bands; the
                // status-bar inset keeps it below the bar, since no strip consumes that inset
                // here.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(top = 10.dp, end = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) { SettingsHit(onClick = { radio.settingsOpen = true }) }
            }
        }

        // The mini bar is shown below the list while a station is selected for playback.
        radio.playing?.let { MiniBar(radio, it) }

        // Modifier order matters here: background comes before the inset padding and clickable
        // after it, so taps in the navigation bar area do not open the apps view.
        Text(
            text = radio.t("get.app"),
            modifier = Modifier
                .fillMaxWidth()
                .background(Charcoal)
                // Charcoal reaches the row's physical bottom while the label clears the
                // navigation bar inset.
                .windowInsetsPadding(WindowInsets.navigationBars)
                .clickable { radio.appsOpen = true }
                .padding(top = 10.dp, bottom = 8.dp),
            color = Lime,
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 2.2.sp,
            textAlign = TextAlign.Center,
        )

        if (rev < 0) Text("") // reads rev so model changes trigger recomposition
    }
}

/** The settings cog: white-ringed at 30 % over a 35 %-black square so it reads over any band colour. */
@Composable
private fun SettingsHit(onClick: () -> Unit) {
    // Fixed 28 dp so the weather strip's 36 dp height fits it with room to spare.
    Box(
        modifier = Modifier
            .size(28.dp)
            .border(1.dp, Color.White.copy(alpha = 0.3f))
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Settings, null, modifier = Modifier.size(16.dp), tint = Cream)
    }
}

/**
 * A full-width row whose height is set by the weight modifier passed in by the caller; background
 * and text colours come from the station's pair.
 */
@Composable
private fun StationBand(station: Station, pair: ColorPair, live: Boolean, playing: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val bg = pair.bgColor()
    val fg = pair.fgColor()

    // Accent bar flush at the left edge (live band only), then the name and the genre.
    Row(
        modifier = modifier.fillMaxWidth().background(bg).clickable { onClick() }.padding(start = 0.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Non-live bands get a zero-width bar, so every name starts at the same 14 dp inset. The
        // bar uses full fg while playing and 55 % alpha when live but stopped.
        Box(Modifier.width(if (live) 7.dp else 0.dp).fillMaxHeight().background(if (playing) fg else fg.copy(alpha = 0.55f)))
        // Name and genre split the width left after the accent 42 / 58; the name has one line and
        // no ellipsis, so a long name is clipped at its share.
        Text(
            text = station.name,
            color = fg,
            fontSize = 32.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = (-0.4).sp,
            maxLines = 1,
            modifier = Modifier.weight(0.42f).padding(start = 14.dp),
        )
        // The genre may wrap to two right-aligned lines before it is ellipsized.
        Text(
            text = station.genre,
            color = fg,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
            lineHeight = 12.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.weight(0.58f).widthIn(min = 0.dp),
        )
    }
}

/**
 * Mini player bar for the playing station, in that station's list colours: previous/next,
 * the tappable title (with cover art when available), volume, play/stop and open.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MiniBar(radio: RadioModel, station: Station) {
    // Same listColor lookup as StationBand, so the bar takes the colours of that station's band.
    val pair = radio.listColor(station)
    val fg = pair.fgColor()
    val bg = pair.bgColor()
    val coverBitmap = radio.coverBitmap
    // With station "X" and track "Song" this gives "X  ·  Song"; a blank track leaves only the
    // name.
    val info = if (radio.track.isNotBlank()) "${station.name}  ·  ${radio.track}" else station.name

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A 1 dp cream rule that separates the bar from the last band.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Cream.copy(alpha = 0.9f)))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            modifier = Modifier.fillMaxWidth().height(56.dp).background(bg).padding(horizontal = 2.dp),
        ) {
            // Previous and next pass -1 and 1 to switchStation, which moves relative to the current
            // station.
            MiniHit(Icons.AutoMirrored.Filled.KeyboardArrowLeft, fg) { radio.switchStation(-1) }
            // The title area selects the station; the cover is shown only for the playing one.
            Row(
                modifier = Modifier.weight(1f).clickable { radio.select(station) }.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Both checks must pass: a cover exists and the station passed in has the model's
                // playingId.
                if (coverBitmap != null && radio.playingId == station.id) {
                    Image(coverBitmap.asCompose(), null, Modifier.size(36.dp).padding(end = 8.dp))
                }
                // basicMarquee scrolls the one-line text when it is wider than the space left
                // after the cover and the buttons.
                Text(
                    text = info,
                    color = fg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).basicMarquee(),
                )
            }
            // VolumeOff is shown only when the stored volume is exactly 0; tapping flips volOpen
            // instead of changing the volume.
            MiniHit(
                if (radio.volume() == 0) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                fg,
            ) { radio.volOpen = !radio.volOpen }
            // The icon follows the model's isPlaying; the tap hands the station to toggle.
            MiniHit(if (radio.isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow, fg) { radio.toggle(station) }
            // Same action as tapping the title.
            MiniHit(Icons.Filled.OpenInFull, fg) { radio.select(station) }
            MiniHit(Icons.AutoMirrored.Filled.KeyboardArrowRight, fg) { radio.switchStation(1) }
        }
    }
}

/**
 * Reads the volume straight from prefs, so the icon reflects the stored value at composition time.
 */
private fun RadioModel.volume(): Int = prefs.volume

/** A flat mini-bar hit: a 36 dp control without ripple or container. */
@Composable
private fun MiniHit(icon: ImageVector, color: Color, onClick: () -> Unit) {
    // remember keeps one source across recompositions; together with indication = null it gives a
    // tap target with no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier.size(36.dp).clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so the icon itself carries no accessibility label.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = color)
    }
}

/**
 * Converts the Android bitmap for Compose's Image; MiniBar calls it on every recomposition,
 * because no result is cached here.
 */
private fun Bitmap.asCompose(): ImageBitmap = asImageBitmap()
