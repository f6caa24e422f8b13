/*
 * Draws the settings screen as one vertically scrolling column, tinted with the player colors of
 * the selected station, else the playing one, else the first station. Each row reads its current
 * value from the radio model and, on tap, calls back into that model (setPref, setLang, setLab,
 * repaint calls, or the settingsOpen and appsOpen flags), so the screen keeps no state of its own.
 * Small private helpers draw headings, hints, switches, action rows, hotkey rows and segment
 * buttons, all tinted with the same foreground color.
 */
package ru.bravavia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Экран настроек приложения. */
@Composable
fun SettingsScreen(radio: RadioModel) {
    // rev is referenced again only by the rev < 0 check at the end, so reading it here is what
    // ties this function to that value.
    val rev = radio.rev
    // Station.all.first() throws if the station list is empty and nothing is selected or playing.
    val anchor = radio.selected ?: radio.playing ?: Station.all.first()
    val pc = radio.playerColor(anchor)
    // Every helper below gets this fg, so the whole screen follows one station's palette.
    val fg = pc.fgColor()
    val bg = pc.bgColor()
    // background comes before the insets padding so the color fills behind the system bars, and
    // verticalScroll comes before the inner padding so that padding scrolls with the content.
    Column(
        Modifier.fillMaxSize().background(bg).windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow only clears settingsOpen.
            Text("‹", color = fg, fontSize = 32.sp, modifier = Modifier.clickable { radio.settingsOpen = false })
            Text(radio.t("set.title"), color = fg, fontWeight = FontWeight.Black, letterSpacing = 1.sp,
                modifier = Modifier.padding(start = 8.dp))
        }

        Group(radio.t("set.group.lang"), fg)
        // The tap passes the id ("ru" or "en"), not the label, and the highlighted segment is the
        // one whose id equals radio.lang.
        SegRow(fg, listOf("ru" to "RU", "en" to "ENG"), radio.lang) { radio.setLang(it) }

        Group(radio.t("set.group.colors"), fg)
        // The string keys passed to setPref name the prefs fields read on the same line.
        SwitchRow(radio.t("set.randomColors"), radio.prefs.randomColors, fg) { radio.setPref("randomColors", it) }
        SwitchRow(radio.t("set.weatherColors"), radio.prefs.weatherColors, fg) { radio.setPref("weatherColors", it) }
        Hint(radio.t("set.weatherColorsHint"), fg)
        ActionRow(radio.t("set.repaintAll"), fg) { radio.repaintAll() }
        // Each station gets an equal-width swatch in its list color, and tapping one repaints only
        // that station, unlike repaintAll above.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
        ) {
            for (s in Station.all) {
                val c = radio.listColor(s)
                Box(
                    Modifier.weight(1f).height(28.dp).background(c.bgColor())
                        .border(1.dp, c.fgColor()).clickable { radio.repaintStation(s) },
                )
            }
        }
        Hint(radio.t("set.paletteHint"), fg)

        Group(radio.t("set.group.start"), fg)
        SwitchRow(radio.t("set.openLast"), radio.prefs.openLast, fg) { radio.setPref("openLast", it) }
        Hint(radio.t("set.openLastHint"), fg)

        Group(radio.t("lab.group"), fg)
        // Only "dry" has a localized label. The other labels are literal, and the ids are what
        // setLab receives.
        SegRow(
            fg, listOf(
                "flat" to "FLAT", "dry" to radio.t("lab.dry"),
                "trim6" to "−6", "trim8" to "−8", "agc" to "AGC",
            ), radio.prefs.loudLab,
        ) { radio.setLab(it) }
        // The hint key is built from the current mode, e.g. "trim6" gives "lab.hint.trim6", so
        // each lab id needs a matching text key.
        Hint(radio.t("lab.hint." + radio.prefs.loudLab), fg)

        Group(radio.t("set.group.player"), fg)
        // The toast text is chosen from the new value it, not the old pref.
        SwitchRow(radio.t("set.coverColors"), radio.prefs.coverColors, fg) {
            radio.setPref("coverColors", it)
            radio.showToast(radio.t(if (it) "coverMatch.on" else "coverMatch.off"))
        }
        Hint(radio.t("set.coverColorsHint"), fg)
        SwitchRow(radio.t("set.trackInTitle"), radio.prefs.trackInTitle, fg) { radio.setPref("trackInTitle", it) }

        Group(radio.t("set.group.visual"), fg)
        SwitchRow(radio.t("set.visualAuto"), radio.prefs.visualAuto, fg) { radio.setPref("visualAuto", it) }
        Hint(radio.t("set.visualHint"), fg)

        Group(radio.t("set.group.hotkeys"), fg)
        // These rows only list the keys and handle no input here.
        KeyRow(radio.t("set.hk.play"), "Space", fg)
        KeyRow(radio.t("set.hk.stations"), "‹ ›", fg)
        KeyRow(radio.t("set.hk.volume"), "↑ ↓", fg)
        KeyRow(radio.t("set.hk.visual"), "V / S / C", fg)
        KeyRow(radio.t("set.hk.back"), "Esc", fg)
        Hint(radio.t("set.hk.stations") + " · ⏮ ⏭", fg)

        Group(radio.t("set.group.app"), fg)
        ActionRow(radio.t("set.getApp"), fg) { radio.appsOpen = true }

        Spacer(Modifier.height(24.dp))
        // The empty Text is drawn only when rev is negative.
        if (rev < 0) Text("")
    }
}

@Composable
private fun Group(text: String, fg: Color) {
    // The 18dp top padding is what separates one group from the previous one.
    Text(text, color = fg.copy(alpha = 0.65f), fontSize = 11.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp))
}

@Composable
private fun Hint(text: String, fg: Color) {
    Text(text, color = fg.copy(alpha = 0.55f), fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
}

@Composable
private fun SwitchRow(label: String, on: Boolean, fg: Color, onChange: (Boolean) -> Unit) {
    // The whole row is the tap target and passes the negated current value. The switch moves only
    // once the caller stores it and the screen redraws with the new on.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!on) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = fg, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // The 42x24 track with a 12dp radius is filled only when on, and the knob sits at the end
        // when on and at the start when off.
        Box(
            Modifier.width(42.dp).height(24.dp).background(
                if (on) Color(0xFFC6F000) else Color.Transparent, RoundedCornerShape(12.dp),
            ).border(1.dp, fg.copy(alpha = 0.4f), RoundedCornerShape(12.dp)),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // The 16dp knob plus 3dp padding on each side makes 22dp, which fits inside the 24dp
            // track. It is dark on the filled track and fg when off.
            Box(
                Modifier.padding(3.dp).width(16.dp).height(16.dp)
                    .background(if (on) Color(0xFF141414) else fg, RoundedCornerShape(8.dp)),
            )
        }
    }
}

@Composable
private fun ActionRow(label: String, fg: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the 10dp padding is also part of the tap area.
    Text(label, color = fg, fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp))
}

@Composable
private fun KeyRow(label: String, key: String, fg: Color) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(key, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Сегмент-кнопки (плашки). */
@Composable
private fun SegRow(fg: Color, items: List<Pair<String, String>>, current: String, onPick: (String) -> Unit) {
    // Horizontal scrolling keeps wide rows such as the five lab modes reachable on narrow screens.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
    ) {
        for ((id, lbl) in items) {
            // Selection is plain id equality, so a current value matching no id highlights
            // nothing.
            val on = current == id
            // The selected segment uses dark text, since its background becomes the lime fill.
            val c = if (on) Color(0xFF111111) else fg
            Text(
                lbl, color = c, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(
                    if (on) Color(0xFFC6F000) else Color.Transparent, RoundedCornerShape(2.dp),
                ).border(1.dp, fg.copy(alpha = 0.35f), RoundedCornerShape(2.dp))
                    .clickable { onPick(id) }.padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}
