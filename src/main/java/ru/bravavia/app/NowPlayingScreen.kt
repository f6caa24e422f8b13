/*
 * Draws the full-screen player for one station and a separate volume popover, reading all state
 * from a shared RadioModel and writing every user action back through it. Within the screen, the
 * top bar's tool buttons act on model prefs and flags. The cover, track text and play/stop circle
 * sit in a weighted middle column. A fixed-height listeners line and the genre sit below it. The
 * volume button only flips radio.volOpen, and VolumePopover clears that flag when the user taps
 * outside its panel. The popover's drag gesture turns a touch height into a 0–100 value through
 * volumeFromY and passes it to radio.setVolume.
 */
package ru.bravavia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Full-screen now-playing view.
 * The top tool row is a horizontal scroller.
 */
@Composable
fun NowPlayingScreen(radio: RadioModel, station: Station) {
    val rev = radio.rev
    val accent = radio.playerColor(station)
    val fg = accent.fgColor()
    val bg = accent.bgColor()
    // The play state counts only for this station: if the model is playing a different station,
    // this screen still shows the Play icon.
    val playing = radio.isPlaying && radio.playingId == station.id
    val coverColors = radio.prefs.coverColors
    Box(Modifier.fillMaxSize().background(bg)) {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Top bar: back arrow + station name, then a scrollable row of tool buttons.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clickable has no indication, so there is no ripple, and it covers both the
                // arrow and the name, so tapping either one calls closePlayer.
                Row(Modifier.clickable(remember { MutableInteractionSource() }, null) { radio.closePlayer() },
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, radio.t("player.back"), Modifier.size(28.dp), fg)
                    Text(station.name, color = fg, fontSize = 26.sp, fontWeight = FontWeight.Black,
                        letterSpacing = 1.2.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 2.dp))
                }
                // overflow — horizontal scroller so the row never wraps
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(start = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // The video button is added only for stations flagged isVisual, so the row has
                    // one more button for them.
                    if (station.isVisual) {
                        ToolBtn(Icons.Filled.Videocam, fg, radio.t("vis.open")) { radio.openVisual() }
                    }
                    // The muted icon appears only at a volume of exactly 0. Tapping the button
                    // toggles the popover flag rather than changing the volume.
                    ToolBtn(
                        if (radio.prefs.volume == 0) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                        fg, radio.t("vol.title"),
                    ) { radio.volOpen = !radio.volOpen }
                    ToolBtn(Icons.Filled.Settings, fg, radio.t("set.open")) { radio.settingsOpen = true }
                    // The drop is drawn struck through while cover colors are on, but it stays
                    // clickable and calls onDrop either way.
                    ToolBtn(Icons.Filled.WaterDrop, fg, radio.t("player.repaint"), struck = coverColors) {
                        radio.onDrop(station)
                    }
                    // The new value is computed from coverColors as read at composition, and the
                    // same value picks the toast. For example, false becomes now = true, which
                    // stores true and shows "coverMatch.on".
                    ToolBtn(Icons.Filled.Image, fg, radio.t("coverMatch.title"), struck = !coverColors) {
                        val now = !coverColors
                        radio.setPref("coverColors", now)
                        radio.showToast(radio.t(if (now) "coverMatch.on" else "coverMatch.off"))
                    }
                    // download guard toggle
                    ToolBtn(
                        if (radio.prefs.shareNoDownload) Icons.Filled.Lock else Icons.Filled.LockOpen,
                        fg, radio.t("list.shareNodl"), dim = !radio.prefs.shareNoDownload,
                    ) { radio.setPref("shareNoDownload", !radio.prefs.shareNoDownload) }
                    ToolBtn(Icons.Filled.Share, fg, radio.t("list.share")) { radio.share(station, true) }
                }
            }

            // Cover + track + play, centered in the remaining middle area.
            Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The cover image and its border both need a non-null bitmap and a non-blank
                // coverUrl. Without them the 220dp box stays empty but keeps its size, so the
                // content below does not move.
                val bitmap = radio.coverBitmap
                Box(Modifier.size(220.dp).then(if (bitmap != null && radio.coverUrl.isNotBlank()) Modifier.border(1.dp, fg) else Modifier),
                    contentAlignment = Alignment.Center) {
                    if (bitmap != null && radio.coverUrl.isNotBlank())
                        Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Spacer(Modifier.height(18.dp))
                Column(Modifier.widthIn(max = 340.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // A blank track shows as a space; at least 2 lines are reserved.
                    val trackTxt = radio.track
                    // The track uses the " " fallback and minLines = 2, so even a blank track
                    // reserves two 28sp lines. Longer titles are cut with an ellipsis after three
                    // lines.
                    Text(
                        trackTxt.ifBlank { " " }, color = fg, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center, lineHeight = 28.sp,
                        maxLines = 3, minLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // divider, hidden while there is no track
                    Box(
                        Modifier.padding(top = 16.dp, bottom = 28.dp).fillMaxWidth().height(1.5.dp)
                            .background(fg.copy(alpha = if (trackTxt.isBlank()) 0f else 0.9f))
                    )
                }
                // Unlike the tool buttons, this clickable keeps the default indication. Each tap
                // calls toggle for this station, and the icon and description follow the playing
                // flag.
                Box(
                    Modifier.size(96.dp).border(2.dp, fg, CircleShape).clickable { radio.toggle(station) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        radio.t(if (playing) "player.stop" else "player.play"), Modifier.size(36.dp), fg,
                    )
                }
            }
            // listeners
            // The fixed height and the blank-to-space fallback keep this row's height the same
            // whether or not listener text exists.
            Text(
                radio.listenersText.ifBlank { " " }, color = fg.copy(alpha = 0.75f), fontSize = 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp, textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth().height(16.dp),
            )
            Spacer(Modifier.height(6.dp))
            // The genre text has no line limit, so a long genre can wrap onto several centered
            // lines.
            Text(station.genre, color = fg.copy(alpha = 0.85f), fontSize = 12.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth())
        }
        // Never shown; reading rev here ties this screen's recomposition to it.
        if (rev < 0) Text("")
    }
}

/**
 * Each tool button is a 30dp tap target with a 20dp icon and no ripple. The icon's alpha picks
 * struck over dim: 0.4 when struck, 0.55 when only dimmed, otherwise 0.85.
 */
@Composable
private fun ToolBtn(icon: ImageVector, color: Color, description: String, struck: Boolean = false, dim: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.size(30.dp).clickable(remember { MutableInteractionSource() }, null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, Modifier.size(20.dp), color.copy(alpha = if (struck) 0.4f else if (dim) 0.55f else 0.85f))
        if (struck) {
            // The strike line uses the full-opacity color on a 22dp canvas, slightly larger than
            // the icon. It runs from bottom-left to top-right, inset by 2 pixels at each end.
            androidx.compose.foundation.Canvas(Modifier.size(22.dp)) {
                drawLine(color, androidx.compose.ui.geometry.Offset(2f, size.height - 2f),
                    androidx.compose.ui.geometry.Offset(size.width - 2f, 2f), strokeWidth = 2.2f)
            }
        }
    }
}

/** Vertical volume fader popover. */
@Composable
fun VolumePopover(radio: RadioModel, color: Color) {
    // This full-screen layer catches any tap outside the panel and closes the popover.
    Box(
        Modifier.fillMaxSize()
            .clickable(remember { MutableInteractionSource() }, null) { radio.volOpen = false }
    ) {
    // The panel is pinned to the top-end corner, 52dp below the system-bar inset. Its empty
    // clickable swallows taps inside the panel so they do not reach the outer layer and close the
    // popover.
    Column(
        Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.systemBars)
            .padding(top = 52.dp, end = 12.dp)
            .width(96.dp).height(184.dp).clip(RoundedCornerShape(0.dp))
            .background(Color(0xFF0A0A0A))
            .padding(vertical = 14.dp)
            .clickable(remember { MutableInteractionSource() }, null) {},
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The number is read from prefs, so it updates as setVolume changes the stored volume
        // during a drag.
        Text("${radio.prefs.volume}", color = color, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the fader whatever height of the 184dp panel is left after the padding,
        // both labels and both spacers.
        Box(
            Modifier.width(48.dp).weight(1f)
                .pointerInput(Unit) {
                    // In each gesture the first press already sets the volume, so a plain tap
                    // jumps straight to that height. Every later move of the same pointer updates
                    // it again.
                    awaitEachGesture {
                        val down = awaitFirstDown(pass = PointerEventPass.Initial)
                        // Consumed at the Initial pass so the enclosing click handlers don't take the drag.
                        down.consume()
                        radio.setVolume(volumeFromY(down.position.y, size.height.toFloat()))
                        do {
                            val ev = awaitPointerEvent(pass = PointerEventPass.Initial)
                            // The loop ends when the original pointer drops out of the event or is
                            // no longer pressed, and the release event itself does not set the
                            // volume.
                            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                            if (ch.pressed) { ch.consume(); radio.setVolume(volumeFromY(ch.position.y, size.height.toFloat())) }
                        } while (ch.pressed)
                    }
                },
        ) {
            // A dim full-height rail sits behind a solid bar that grows from the bottom. At a
            // volume of 40, the bar fills 40% of the fader height.
            Box(Modifier.align(Alignment.Center).width(10.dp).fillMaxHeight().background(color.copy(alpha = 0.2f)))
            Box(Modifier.align(Alignment.BottomCenter).width(10.dp)
                .fillMaxHeight(radio.prefs.volume / 100f).background(color),)
        }
        Spacer(Modifier.height(8.dp))
        Text(radio.t("vol.label"), color = color.copy(alpha = 0.5f), fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.4.sp)
    }
    }
}

/**
 * Maps a vertical touch position to a volume where the top is 100 and the bottom is 0. Positions
 * above or below the fader are clamped to those ends. For example, y = 30 with height = 120 gives
 * 1 − 0.25 = 0.75, which rounds to 75.
 */
fun volumeFromY(y: Float, height: Float): Int =
    ((1f - y / height).coerceIn(0f, 1f) * 100).roundToInt()
