/*
 * Draws a full-screen overlay that lists app downloads and copyable install commands, reading all
 * labels through radio.t and version text through radio.versions. The overlay's visibility is
 * owned by radio.appsOpen, which the backdrop and the × glyph both set to false. Download rows
 * hand a fixed URL to open(), which starts an ACTION_VIEW intent. Command rows copy their exact
 * command string to the clipboard and then report it through radio.showToast.
 */
package ru.bravavia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AppsSheet(radio: RadioModel) {
    val context = LocalContext.current
    // Remembered so the same source survives recomposition; the inner card passes it to a
    // clickable with no indication, so taps on the card show no ripple.
    val interaction = remember { MutableInteractionSource() }
    // Backdrop: any tap that lands outside the card's clickable area closes the sheet.
    Column(
        Modifier.fillMaxSize()
            .background(Color(0xCC000000))
            .clickable { radio.appsOpen = false },
    ) {
        // The first padding sits before background and clickable, so it acts as a margin; taps in
        // that 18/72/24 dp band fall through to the backdrop and close the sheet, while the last
        // padding(18.dp) is inner spacing inside the card.
        Column(
            Modifier.padding(start = 18.dp, top = 72.dp, end = 18.dp, bottom = 24.dp)
                .fillMaxWidth()
                .background(Color(0xFF141414), RoundedCornerShape(8.dp))
                .verticalScroll(rememberScrollState())
                // swallow taps so the backdrop's close handler doesn't fire
                .clickable(interactionSource = interaction, indication = null) {}
                .padding(18.dp),
        ) {
            Text("×", Modifier.clickable { radio.appsOpen = false }, color = Color(0xFFF3ECD9), fontSize = 22.sp)
            Text("RNDMFM", color = Color(0xFFC6F000), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Text(radio.t("apps.title"), color = Color(0xFFF3ECD9), fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(radio.t("apps.sub"), color = Color(0xFFB7B1A6), modifier = Modifier.padding(top = 4.dp, bottom = 14.dp))
            // Each meta line is the translated prefix with the platform's entry from
            // radio.versions appended directly.
            AppRow("Windows", radio.t("apps.windows.meta") + radio.versions["windows"]) {
                open(context, "https://radio.example/downloads/Player_Setup.exe")
            }
            AppRow("macOS", radio.t("apps.macos.meta") + radio.versions["macos"]) {
                open(context, "https://radio.example/downloads/Player.dmg")
            }
            AppRow("Android", radio.t("apps.android.meta") + radio.versions["android"]) {
                open(context, "https://radio.example/downloads/Player.apk")
            }
            // This row's meta is only the apps.soon text, and its click handler is empty.
            AppRow("iOS", radio.t("apps.soon")) {}
            Spacer(Modifier.height(16.dp))
            Text(radio.t("apps.cli"), color = Color(0xFFF3ECD9), fontWeight = FontWeight.Bold)
            Text(radio.t("apps.cli.hint"), color = Color(0xFFB7B1A6), fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
            // The command strings are shown and copied verbatim, so editing them changes both what
            // the user sees and what lands on the clipboard.
            CliRow(context, radio, radio.t("apps.cli.unix"), "curl -fsSL https://radio.example/play | bash")
            CliRow(context, radio, radio.t("apps.cli.win"), "irm https://radio.example/play | iex")
        }
    }
}

/**
 * The whole row is the tap target; weight(1f) lets the name column take the remaining width, which
 * pushes the arrow to the right edge.
 */
@Composable
private fun AppRow(name: String, meta: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(name, color = Color(0xFFF3ECD9), fontWeight = FontWeight.Bold)
            Text(meta, color = Color(0xFFB7B1A6), fontSize = 12.sp)
        }
        Text("↓", color = Color(0xFFF3ECD9))
    }
}

@Composable
private fun CliRow(context: Context, radio: RadioModel, os: String, cmd: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .clickable {
                // getSystemService returns an untyped object, so it is cast to ClipboardManager
                // here.
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // This replaces the current primary clip with a plain-text clip labelled RNDMFM
                // that holds the command.
                cm.setPrimaryClip(ClipData.newPlainText("RNDMFM", cmd))
                radio.showToast(radio.t("apps.cli.copied"))
            }
            .padding(vertical = 6.dp),
    ) {
        Text(os, color = Color(0xFFC6F000), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(cmd, color = Color(0xFFF3ECD9), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text(radio.t("apps.cli.copy"), color = Color(0xFFB7B1A6), fontSize = 11.sp)
    }
}

/**
 * The URL is wrapped in an ACTION_VIEW intent and started from the composition's context, so the
 * system chooses which activity opens it.
 */
private fun open(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
