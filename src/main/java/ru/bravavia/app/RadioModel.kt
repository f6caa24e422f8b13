/*
 * Holds the Compose-observable state of a radio player: which station is selected and playing, the
 * now-playing title and cover, the colour palettes, the open panels and toasts. Playback goes
 * through a Media3 MediaController that arrives later through attach; a play request made before
 * then is parked in pendingPlay. On creation the model seeds the palette and starts two
 * coroutines: boot, which loads the remote palette, weather, versions and cover themes once, and
 * pollLoop, which keeps refreshing now-playing data through refreshNow → presentTitle →
 * applyTitle. Most actions change fields inside prefs and then call save() and bump rev, because
 * changes inside prefs are not observed on their own.
 */
package ru.bravavia.app

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import java.io.ByteArrayOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RadioModel(app: Application) : AndroidViewModel(app) {

    /**
     * Only reassigning prefs is tracked by mutableStateOf, so the many writes to its fields
     * elsewhere rely on rev++ to trigger recomposition.
     */
    var prefs by mutableStateOf(PrefsStore.load(app))
    /**
     * Indexed in Station.all order by colorFor. A palette pulled from the server has only six
     * entries, so stations past index 5 fall back to their brand colours.
     */
    var palette by mutableStateOf<List<ColorPair>>(emptyList())
    var weather by mutableStateOf<WeatherClient.Report?>(null)

    /** Selected (for main screen) and playing station ids. */
    var selectedId by mutableStateOf<Int?>(null)
    /**
     * Null means nothing is playing or playback was stopped; onMedia ignores controller item
     * changes while it is null.
     */
    var playingId by mutableStateOf<Int?>(null)
    var isPlaying by mutableStateOf(false)

    /**
     * track is the title shown to the user, while displayedTitle is what presentTitle compares new
     * titles against.
     */
    var track by mutableStateOf("")
    var coverUrl by mutableStateOf("")
    /**
     * Two sentinel values, "CONNECTING…" and "STREAM ERROR", are never overwritten by refreshNow;
     * only play, toggle and onIsPlaying replace them.
     */
    var listenersText by mutableStateOf("")

    var settingsOpen by mutableStateOf(false)
    var appsOpen by mutableStateOf(false)
    var visualOpen by mutableStateOf(false)
    var volOpen by mutableStateOf(false)
    var toast by mutableStateOf<String?>(null)
    /** Asks the activity to request coarse location. */
    var askLocation by mutableStateOf(false)

    var versions by mutableStateOf(mapOf("windows" to "1.4.10", "macos" to "1.4.10", "android" to "1.2.1"))

    var coverBitmap by mutableStateOf<Bitmap?>(null)
    /**
     * Colours sampled from the current track's cover; playerColor prefers them over everything
     * else.
     */
    private var playerCover by mutableStateOf<ColorPair?>(null)
    /**
     * coverThemes maps station id to its sampled cover theme, and listPairs holds the list colours
     * that spreadCovers derives from it.
     */
    private var coverThemes by mutableStateOf<Map<Int, CoverTheme>>(emptyMap())
    private var listPairs by mutableStateOf<Map<Int, ColorPair>>(emptyMap())

    /** Bumped after prefs changes to force recomposition. */
    var rev by mutableIntStateOf(0)

    /**
     * Stays null until attach is called, so play stores its request in pendingPlay instead.
     */
    private var controller: MediaController? = null
    private var pendingPlay: Station? = null
    private var bootDone = false
    private var pendingJob: Job? = null
    private var toastJob: Job? = null
    private var displayedTitle = ""
    /**
     * Station whose colours came from a deep link; applyWeatherPalette keeps that station's colour
     * when it clears the other overrides.
     */
    private var shareLockSid: Int? = null

    init {
        // Every new model starts with the loudness mode set to "flat", whatever mode was saved
        // before.
        LoudnessStore.parkLab(app); prefs.loudLab = "flat"
        // ensureSeed runs before rebuildPalette so that the first palette is built from a nonzero,
        // saved seed.
        ensureSeed()
        rebuildPalette(newSeed = false)
        if (prefs.openLast) selectedId = prefs.lastStation
        // Both loops run in viewModelScope and are cancelled when the model is cleared.
        viewModelScope.launch { boot() }
        viewModelScope.launch { pollLoop() }
    }

    // ----- helpers -----
    val lang: String get() = prefs.lang ?: "ru"
    /**
     * Translates through I18n using the current language; lang falls back to "ru" when no language
     * is stored.
     */
    fun t(key: String, vars: Map<String, String> = emptyMap()) = I18n.t(lang, key, vars)
    val selected: Station? get() = Station.byId(selectedId)
    val playing: Station? get() = Station.byId(playingId)

    /**
     * Applies the current gain at once, then replays a play request that was made before the
     * controller existed; a null controller leaves that request waiting.
     */
    fun attach(c: MediaController?) {
        controller = c
        c?.volume = outputGain()
        pendingPlay?.let { if (c != null) { pendingPlay = null; play(it) } }
    }

    /**
     * Once audio starts, the "CONNECTING…" sentinel becomes a non-breaking space, which the next
     * poll replaces with the listener count.
     */
    fun onIsPlaying(playing: Boolean) { isPlaying = playing; if (playing && listenersText == "CONNECTING\u2026") listenersText = "\u00A0" }

    /**
     * Follows a change of the controller's current item to another station while audio is playing.
     * Example: station 3 is playing and id "5" arrives, so playingId becomes 5, an open player
     * switches to 5, 5 is saved as the last station, and the title and cover are cleared.
     * Non-numeric ids, a stopped player and paused playback are ignored.
     */
    fun onMedia(id: String?) {
        val sid = id?.toIntOrNull() ?: return
        if (playingId == null) return
        if (playingId != sid && isPlaying) {
            playingId = sid
            if (selectedId != null) selectedId = sid
            prefs.lastStation = sid; save()
            track = ""; displayedTitle = ""; coverUrl = ""; coverBitmap = null
        }
    }

    /**
     * The sentinel persists through polling until play sets "CONNECTING…" again.
     */
    fun onError() { listenersText = "STREAM ERROR" }

    // ----- palette -----
    fun listColor(s: Station): ColorPair {
        // With cover colours enabled, the spread cover pair for this station wins; otherwise the
        // random or brand colour is used.
        if (prefs.coverColors) listPairs[s.id]?.let { return it }
        return colorFor(s)
    }
    fun playerColor(s: Station): ColorPair {
        // Order of precedence: the live cover sample, then the station's stored cover theme, then
        // the list colour.
        if (prefs.coverColors) { playerCover?.let { return it }; coverThemes[s.id]?.pair?.let { return it } }
        return listColor(s)
    }
    fun colorFor(s: Station): ColorPair {
        // Order of precedence: brand colours when random colours are off, then a per-station
        // override, then the palette entry at the station's list index, then brand again. Example:
        // with a six-entry palette, the station at index 7 gets its brand colours.
        if (!prefs.randomColors) return s.brand
        prefs.stationColors[s.id]?.let { return it }
        val i = Station.all.indexOfFirst { it.id == s.id }
        if (i in palette.indices) return palette[i]
        return s.brand
    }

    // ----- actions -----
    fun select(s: Station) { selectedId = s.id; prefs.lastStation = s.id; save(); volOpen = false }
    /**
     * Only hides the player; playback keeps running.
     */
    fun closePlayer() { selectedId = null; volOpen = false }

    fun toggle(s: Station) {
        // Without a controller this does nothing at all, unlike play, which parks the request.
        val c = controller ?: return
        val active = playingId == s.id
        if (active && isPlaying) {
            // Clearing playingId makes onMedia ignore any item events that arrive after the stop.
            c.stop(); playingId = null; isPlaying = false; listenersText = ""
        } else if (active && !isPlaying && c.mediaItemCount > 0) {
            // Resumes only when items are still loaded; otherwise the else branch reloads the
            // station.
            c.play()                      // resume
        } else {
            play(s)
        }
    }

    fun play(s: Station) {
        val c = controller
        // Setting the ids now lets the UI show the station as playing before attach arrives and
        // calls play again.
        if (c == null) { pendingPlay = s; playingId = s.id; selectedId = s.id; return }
        playingId = s.id
        prefs.lastStation = s.id; save()
        listenersText = "CONNECTING\u2026"
        // Cancelling pendingJob stops a delayed title from the previous station from landing on
        // this one.
        track = ""; displayedTitle = ""; pendingJob?.cancel(); coverUrl = ""; coverBitmap = null; playerCover = null
        // The whole station list is loaded as the playlist, so controller next/previous moves
        // between stations and onMedia follows the change; an unknown id starts at item 0.
        val items = Station.all.map { it.toItem() }
        val idx = Station.all.indexOfFirst { it.id == s.id }.coerceAtLeast(0)
        c.setMediaItems(items, idx, 0L)
        c.prepare()
        c.volume = outputGain()
        c.play()
        // Set at once rather than waiting for onIsPlaying, so polling switches to the faster
        // interval immediately.
        isPlaying = true
    }

    fun switchStation(delta: Int) {
        val list = Station.all
        val cur = (selected ?: playing) ?: return
        val idx = list.indexOfFirst { it.id == cur.id }
        if (idx < 0) return
        // Adding list.size keeps the index non-negative: at idx 0 with delta -1 and 8 stations, (0
        // - 1 + 8) % 8 = 7. This holds only for |delta| up to list.size.
        val next = list[(idx + delta + list.size) % list.size]
        // Changes the open player only if one is open, and restarts audio only if a station is
        // playing or paused.
        if (selectedId != null) select(next)
        if (playingId != null) play(next)
    }

    /**
     * Clamped before use, so 150 is stored as 100; the controller gain is volume / 100 times the
     * loudness trim.
     */
    fun setVolume(v: Int) { prefs.volume = v.coerceIn(0, 100); controller?.volume = outputGain(); save(); rev++ }

    fun setLab(mode: String) {
        // Any mode outside the five known names is stored as "flat", and the toast key is built
        // from the stored mode.
        val m = if (mode in setOf("dry", "trim6", "trim8", "agc")) mode else "flat"
        prefs.loudLab = m
        LoudnessStore.setLab(getApplication(), m)
        controller?.volume = outputGain()
        showToast(t("lab.toast.$m"))
        rev++
    }

    /**
     * Any value other than "en" is stored as "ru".
     */
    fun setLang(next: String) { prefs.lang = if (next == "en") "en" else "ru"; save(); rev++ }

    fun setPref(name: String, value: Boolean) {
        when (name) {
            "randomColors" -> {
                prefs.randomColors = value
                // The weather tint only applies on top of random colours (see activeMood), so
                // switching random colours off switches weather colours off too.
                if (!value) prefs.weatherColors = false
                rebuildPalette(false)
            }
            "weatherColors" -> {
                prefs.weatherColors = value
                // Turning weather on asks the activity for location and forces a palette rebuild;
                // turning it off drops the report and draws a fresh random seed.
                if (value) { askLocation = true; viewModelScope.launch { bootWeather(force = true) } }
                else { weather = null; rebuildPalette(true) }
            }
            "coverColors" -> {
                prefs.coverColors = value
                LoudnessStore.setCoverMatch(getApplication(), value)
                // Switching cover colours off clears the derived pairs but keeps coverThemes, so
                // playerColor still falls back to a stored theme only while the flag is on.
                if (value) viewModelScope.launch { refreshCoverThemes() }
                else { playerCover = null; listPairs = emptyMap() }
            }
            "shareNoDownload" -> {
                prefs.shareNoDownload = value
                LoudnessStore.setNoDownload(getApplication(), value)
                showToast(t(if (value) "list.shareNodlOn" else "list.shareNodlOff"))
            }
            "openLast" -> prefs.openLast = value
            "visualAuto" -> prefs.visualAuto = value
            "trackInTitle" -> prefs.trackInTitle = value
        }
        // Unknown names fall through to save and rev++ without changing anything.
        save(); rev++
    }

    fun repaintAll() {
        // Repainting forces random colours on and discards every per-station override, including a
        // colour set by a link.
        prefs.randomColors = true
        prefs.stationColors.clear()
        rebuildPalette(newSeed = true)
        save(); showToast(t("set.repaintAll")); rev++
    }

    fun onDrop(s: Station) {
        // While cover colours are on, a drop switches them off instead of repainting the station.
        if (prefs.coverColors) { setPref("coverColors", false); showToast(t("coverMatch.off")); return }
        repaintStation(s)
    }

    fun repaintStation(s: Station) {
        prefs.randomColors = true
        // Stores a single override pair for this station, tinted by the current weather mood when
        // one is active.
        prefs.stationColors[s.id] = ColorEngine.one(ColorEngine.randomSeed(), activeMood())
        save(); rev++
    }

    // ----- visualizers -----
    fun openVisual() {
        val s = selected ?: playing ?: return
        if (!s.isVisual) return
        // A stored scene the station doesn't offer is replaced by that station's first scene.
        if (!s.scenes().contains(prefs.visualScene)) prefs.visualScene = s.scenes().first()
        visualOpen = true
    }
    fun closeVisual() { visualOpen = false }
    fun cycleScene() {
        val s = selected ?: playing ?: return
        val pool = s.scenes()
        // An unknown scene gives index -1, which is coerced to 0, so cycling then lands on the
        // second scene; the modulo wraps the last scene back to the first.
        val i = pool.indexOf(prefs.visualScene).coerceAtLeast(0)
        prefs.visualScene = pool[(i + 1) % pool.size]; save(); rev++
    }
    fun setScene(name: String) { if (prefs.visualScene == name) return; prefs.visualScene = name; save(); rev++ }
    /**
     * Clamped to 10–120 seconds: 5 becomes 10 and 300 becomes 120.
     */
    fun setAutoSec(sec: Int) { prefs.visualAutoSec = sec.coerceIn(10, 120); save(); rev++ }

    fun visualShareUrl(): String? {
        val s = selected ?: playing ?: return null
        val c = playerColor(s)
        // Returns null when no station is open or playing, or when Station.shareCode gives no
        // code.
        val code = Station.shareCode(s.id, prefs.visualScene) ?: return null
        val bg = c.bg.removePrefix("#").lowercase(); val fg = c.fg.removePrefix("#").lowercase()
        return "https://radio.example/s/$code?bg=$bg&fg=$fg"
    }

    // ----- share -----
    fun share(s: Station, pinTrack: Boolean) {
        viewModelScope.launch {
            // A pinned share first tries a server clip and falls back to the station link carrying
            // the artist and title.
            val url = withContext(Dispatchers.IO) { (if (pinTrack) createClip(s) else null) ?: stationShareUrl(s, pinTrack) }
            val ctx = getApplication<Application>()
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
                putExtra(Intent.EXTRA_TITLE, "RADIOBOX \u00B7 ${s.name}")
                // The chooser is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK on the intent that is launched.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(Intent.createChooser(send, t("list.share")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            showToast(t(if (pinTrack) "list.shareTrackOk" else "list.shareOk"))
        }
    }

    fun showToast(text: String) {
        toast = text; toastJob?.cancel()
        // A newer toast cancels the previous timer; after 1600 ms the toast is cleared only if its
        // text is unchanged.
        toastJob = viewModelScope.launch { delay(1600); if (toast == text) toast = null }
    }

    fun activityTitle(): String {
        val p = playing
        // The track is used only while something is playing and the option is on.
        return if (prefs.trackInTitle && p != null && track.isNotBlank()) "$track \u2014 RADIOBOX" else "RADIOBOX"
    }

    fun weatherLine(): String {
        val w = weather ?: return ""
        // Shown only when both weather and random colours are enabled and WeatherClient allows the
        // chip.
        if (!(prefs.weatherColors && prefs.randomColors)) return ""
        return if (!WeatherClient.chipVisible(w)) ""
        else if (w.source == "meteo") WeatherClient.formatLine(w, lang)
        else WeatherClient.weatherTitle(w, lang)
    }

    /**
     * Clears the request flag and forces a weather refresh now that location can be read.
     */
    fun consumeLocationGranted() { askLocation = false; viewModelScope.launch { bootWeather(force = true) } }

    // ----- deep links -----
    fun openLink(uri: Uri?) {
        if (uri == null) return
        val p = uri.path ?: ""
        // The path forms are tried in order: /s/<code>, then /share/<mount>, then the sid query.
        // The first two return early, so apps=1 is only honoured for the query form.
        Regex("^/s/([0-9]+[a-z8])$", RegexOption.IGNORE_CASE).matchEntire(p)?.let { m ->
            val d = Station.decodeShareCode(m.groupValues[1]) ?: return
            Station.byId(d.first)?.let { s ->
                applyLinkColors(s.id, uri.getQueryParameter("bg"), uri.getQueryParameter("fg"))
                // select runs before the scene is set; the visualiser opens only for visual
                // stations.
                select(s); prefs.visualScene = d.second
                if (s.isVisual) visualOpen = true
            }
            return
        }
        Regex("^/share/([^/]+)$").matchEntire(p)?.let { m ->
            Station.byMount(m.groupValues[1])?.let { select(it) }
            return
        }
        val sid = uri.getQueryParameter("sid")?.toIntOrNull()
        Station.byId(sid)?.let { s ->
            applyLinkColors(s.id, uri.getQueryParameter("bg"), uri.getQueryParameter("fg"))
            select(s)
            val fx = uri.getQueryParameter("fx") ?: ""
            if (uri.getQueryParameter("v") == "1" && fx in s.scenes()) { prefs.visualScene = fx; visualOpen = true }
            val clip = uri.getQueryParameter("clip") ?: ""
            // A clip token takes precedence over play=1.
            when {
                clip.isNotBlank() -> playClip(s, clip)
                uri.getQueryParameter("play") == "1" -> play(s)
            }
        }
        if (uri.getQueryParameter("apps") == "1") appsOpen = true
    }

    private fun applyLinkColors(sid: Int, bgRaw: String?, fgRaw: String?) {
        // Both colours must be valid six-digit hex; if either fails, nothing is changed.
        val bg = normalizeHex(bgRaw) ?: return
        val fg = normalizeHex(fgRaw) ?: return
        prefs.randomColors = true
        prefs.stationColors[sid] = ColorPair("#$bg", "#$fg")
        // Locks this station's colour against later weather palette rebuilds.
        shareLockSid = sid
        save(); rev++
    }

    // ----- boot -----
    private suspend fun boot() {
        // The remote palette and weather are fetched only when both colour options are on, and the
        // activity is asked for location if permission is missing.
        if (prefs.randomColors && prefs.weatherColors) {
            withContext(Dispatchers.IO) { pullPalette() }
            askLocation = !hasLocation()
            bootWeather(force = false)
        }
        withContext(Dispatchers.IO) { refreshVersions() }
        if (prefs.coverColors) refreshCoverThemes()
        bootDone = true
    }

    private suspend fun bootWeather(force: Boolean) {
        if (!(prefs.randomColors && prefs.weatherColors)) { weather = null; return }
        val before = weather?.family() ?: ""
        var r = withContext(Dispatchers.IO) {
            val loc = lastLocation()
            // Falls back to the clock-based report when there is no location or the fetch fails.
            if (loc != null) WeatherClient.fetch(loc.first, loc.second) ?: WeatherClient.clock() else WeatherClient.clock()
        }
        val lat = r.lat
        val lon = r.lon
        // Place names are looked up only for "meteo" reports that have coordinates.
        if (r.source == "meteo" && lat != null && lon != null) {
            val name = withContext(Dispatchers.IO) { WeatherClient.reversePlace(lat, lon, lang) }
            r = r.copy(place = name)
        }
        weather = r
        // The palette is rebuilt only if the weather family changed or the refresh is forced.
        // Example: "rain" before and after with force=false keeps the palette and only bumps rev.
        if (r.family() != before || force) applyWeatherPalette()
        rev++
    }

    private fun applyWeatherPalette() {
        val lock = shareLockSid
        val lockColor = lock?.let { prefs.stationColors[it] }
        // Clears all overrides so the new mood reaches every station, then restores the one locked
        // by a link.
        prefs.stationColors.clear()
        if (lock != null && lockColor != null) prefs.stationColors[lock] = lockColor
        rebuildPalette(newSeed = false)
        save()
    }

    /**
     * Zero means no seed is stored; a random seed is masked to its low 32 bits, and rebuildPalette
     * converts it back with toInt.
     */
    private fun ensureSeed() { if (prefs.paletteSeed == 0L) { prefs.paletteSeed = ColorEngine.randomSeed().toLong() and 0xFFFFFFFFL; save() } }

    private fun rebuildPalette(newSeed: Boolean) {
        if (!prefs.randomColors) { palette = emptyList(); return }
        if (newSeed) prefs.paletteSeed = ColorEngine.randomSeed().toLong() and 0xFFFFFFFFL
        ensureSeed()
        // The palette size equals the station count, so the indexes in colorFor line up.
        palette = ColorEngine.palette(Station.all.size, prefs.paletteSeed.toInt(), activeMood())
    }

    private fun activeMood(): ColorEngine.Mood? {
        val w = weather ?: return null
        // Null unless a report exists and both colour options are on.
        return if (prefs.weatherColors && prefs.randomColors) w.toMood() else null
    }

    internal fun pullPalette() {
        val data = Api.getJson("https://radio.example/palette-cache.php?uid=${prefs.visitorId}") ?: return
        // Needs ok=true and at least six entries; a bad entry among the first six abandons the
        // whole pull, leaving the palette unchanged, and only six are kept.
        if (!data.optBoolean("ok")) return
        val arr = data.optJSONArray("colors") ?: return
        if (arr.length() < 6) return
        val out = mutableListOf<ColorPair>()
        for (i in 0 until 6) {
            val entry = arr.optJSONObject(i) ?: return
            val bg = normalizeHex(entry.optString("bg")) ?: return
            val fg = normalizeHex(entry.optString("fg")) ?: return
            out += ColorPair("#$bg", "#$fg")
        }
        palette = out
        // The server seed replaces the local one only when the response includes it.
        if (data.has("seed")) prefs.paletteSeed = data.optLong("seed")
    }

    // ----- nowplaying polling -----
    private suspend fun pollLoop() {
        while (coroutineContext.isActive) {
            val s = selected ?: playing
            // This local name shadows the playing property inside the loop.
            val playing = playingId != null && isPlaying
            // Poll faster while audio is playing.
            val wait = if (playing) 5_000L else 12_000L
            // The selected station is polled first and the playing one only when nothing is
            // selected; the loop ends when the scope is cancelled.
            if (s != null) refreshNow(s)
            delay(wait)
        }
    }

    private suspend fun refreshNow(s: Station) {
        val data = withContext(Dispatchers.IO) { fetchStats(s) } ?: return
        val sid = (selected ?: playing)?.id ?: return
        // The result is dropped if the user switched stations while the fetch was running.
        if (sid != s.id) return
        var title = data.optString("songtitle").replace(Regex("\\s+"), " ").trim()
        // Text that looks like HTML or an error page, and lone dashes, count as no title.
        if (title.contains('<') || title.contains("Error 404", ignoreCase = true)) title = ""
        if (title == "-" || title == "\u2014" || title == "\u2013") title = ""
        title = TrackText.smartDedupe(title)
        // With no cover from the server, a relative cover.php path keyed by the title is used;
        // applyTitle resolves it with Api.abs.
        val cover = data.optString("cover").ifBlank {
            if (title.isNotBlank()) "cover.php?sid=${s.id}&k=${Uri.encode(title)}" else ""
        }
        val lc = data.optInt("currentlisteners")
        // A count of 0 shows a non-breaking space; the two sentinels are left alone, but "TRACK"
        // from playClip is overwritten.
        if (listenersText != "STREAM ERROR" && listenersText != "CONNECTING\u2026") listenersText = if (lc > 0) "$lc ON AIR" else "\u00A0"
        // A "dump" source skips the delay in presentTitle.
        if (title.isNotBlank()) presentTitle(title, s.id, cover, immediate = data.optString("source") == "dump")
    }

    private fun presentTitle(title: String, sid: Int, cover: String, immediate: Boolean) {
        val live = playingId == sid && isPlaying
        // While a title is already shown on a playing stream, a new one waits 8 s, and each change
        // restarts the wait, so only the latest survives. Example: a change at t=0 appears at t=8
        // s if the station is still playing.
        if (live && displayedTitle.isNotBlank() && !immediate) {
            if (title == displayedTitle) return
            pendingJob?.cancel()
            pendingJob = viewModelScope.launch {
                delay(8_000)
                if (playingId == sid) applyTitle(title, cover, sid)
            }
            return
        }
        applyTitle(title, cover, sid)
    }

    private fun applyTitle(title: String, cover: String, sid: Int) {
        displayedTitle = title; track = title
        // Metadata is pushed first with the old bitmap, then again once the new cover has loaded.
        pushSessionMeta(title, coverBitmap, sid)
        if (cover.isNotBlank()) {
            val abs = Api.abs(cover)
            if (abs != coverUrl) {
                coverUrl = abs
                viewModelScope.launch {
                    val bmp = withContext(Dispatchers.IO) { refreshCoverBitmap(abs) }
                    // A slower load for a cover that has since been replaced is discarded.
                    if (coverUrl != abs) return@launch
                    coverBitmap = bmp
                    pushSessionMeta(displayedTitle, bmp, sid)
                    // The cover theme is sampled only with cover colours on; it updates both the
                    // player colour and the spread list colours.
                    if (bmp == null || !prefs.coverColors) return@launch
                    withContext(Dispatchers.Default) { ColorEngine.sampleCoverTheme(bitmapRgba(bmp)) }?.let { themed ->
                        playerCover = themed.pair
                        coverThemes = coverThemes.toMutableMap().also { it[sid] = themed }; spreadCovers()
                        rev++
                    }
                }
            }
        }
    }

    private suspend fun refreshCoverThemes() {
        val map = mutableMapOf<Int, CoverTheme>()
        // Stations are processed one by one, and any station whose stats, cover or sample fails is
        // skipped; the map replaces the old one entirely.
        for (s in Station.all) {
            val data = withContext(Dispatchers.IO) { fetchStats(s) } ?: continue
            val cover = data.optString("cover"); if (cover.isBlank()) continue
            val bmp = withContext(Dispatchers.IO) { refreshCoverBitmap(cover) } ?: continue
            val t = withContext(Dispatchers.Default) { ColorEngine.sampleCoverTheme(bitmapRgba(bmp)) } ?: continue
            map[s.id] = t
        }
        coverThemes = map
        spreadCovers()
        rev++
    }

    private fun spreadCovers() {
        val ids = Station.all.mapNotNull { st -> coverThemes[st.id]?.let { st.id to it } }
        if (ids.isEmpty()) { listPairs = emptyMap(); return }
        // The result keeps Station.all order; a single theme uses its own pair, and with more,
        // spreadListPairs' output is matched to the ids by index.
        val spread = if (ids.size < 2) ids.map { it.second.pair } else ColorEngine.spreadListPairs(ids.map { it.second })
        listPairs = ids.mapIndexed { i, p -> p.first to spread[i] }.toMap()
    }

    // ----- misc -----
    internal fun fetchStats(s: Station): JSONObject? {
        var best: JSONObject? = null
        // The first URL carries a timestamp to defeat caching and the second is plain; the first
        // response with a songtitle or title wins, normalised into songtitle.
        for (u in listOf("https://radio.example/nowplaying.php?sid=${s.id}&_=${System.currentTimeMillis()}", "https://radio.example/nowplaying.php?sid=${s.id}")) {
            val j = Api.getJson(u) ?: continue
            val t = (j.optString("songtitle").ifBlank { j.optString("title") }).trim()
            if (t.isNotBlank()) { j.put("songtitle", t); return j }
            // Without any title, the first response that has status or listener fields is
            // returned; if there is none, the result is null.
            if (best == null && (j.has("streamstatus") || j.has("currentlisteners"))) best = j
        }
        return best
    }

    internal fun stationShareUrl(s: Station, pin: Boolean): String {
        // The live cover colour is used only when the station is the one open in the player.
        val c = if (selectedId == s.id) (playerCover ?: colorFor(s)) else colorFor(s)
        val b = Uri.parse("https://radio.example/share/${s.mount}").buildUpon()
            .appendQueryParameter("bg", c.bg.removePrefix("#").lowercase())
            .appendQueryParameter("fg", c.fg.removePrefix("#").lowercase())
            .appendQueryParameter("nodl", if (prefs.shareNoDownload) "1" else "0")
        if (pin) {
            // Pinning adds the artist and title split from the current track, omitting blank
            // parts.
            val (artist, title) = TrackText.split(track)
            if (artist.isNotBlank()) b.appendQueryParameter("artist", artist)
            if (title.isNotBlank()) b.appendQueryParameter("title", title)
        }
        return b.build().toString()
    }

    internal fun createClip(s: Station): String? {
        val c = playerColor(s)
        val (artist, title) = TrackText.split(track)
        val fields = linkedMapOf(
            "mount" to s.mount,
            "bg" to c.bg.removePrefix("#").lowercase(),
            "fg" to c.fg.removePrefix("#").lowercase(),
            "nodl" to (if (prefs.shareNoDownload) "1" else "0"),
        )
        if (artist.isNotBlank()) fields["artist"] = artist
        if (title.isNotBlank()) fields["title"] = title
        // Returns null on network failure, ok=false or a blank url, which makes share fall back to
        // stationShareUrl.
        val d = Api.postForm("https://radio.example/share-clip.php", fields) ?: return null
        if (!d.optBoolean("ok")) return null
        return d.optString("url").takeIf { it.isNotBlank() }
    }

    private fun playClip(s: Station, token: String) {
        viewModelScope.launch {
            // Metadata is fetched first, then the code polls every 50 ms until a controller is
            // attached.
            val meta = withContext(Dispatchers.IO) { playClipMeta(token) }
            // A link at launch comes before the controller is connected; the clip waits for it.
            while (controller == null) delay(50)
            val c = controller ?: return@launch
            // On success the server url (or /clip/<token>) is resolved with Api.abs; otherwise the
            // absolute clip path is used.
            val url = if (meta?.optBoolean("ok") == true)
                Api.abs(meta.optString("url").ifBlank { "/clip/${Uri.encode(token)}" })
            else "https://radio.example/clip/${Uri.encode(token)}"
            // The label joins the non-blank artist and title with " - "; a blank label keeps the
            // current track text.
            val label = meta?.let { listOf(it.optString("artist"), it.optString("title")).filter { x -> x.isNotBlank() }.joinToString(" - ") } ?: ""
            if (label.isNotBlank()) { track = label; displayedTitle = label }
            playingId = s.id; listenersText = "TRACK"
            // Replaces the station playlist with a single item whose media id is still the station
            // id.
            c.setMediaItem(MediaItem.Builder().setMediaId(s.id.toString()).setUri(url).setMediaMetadata(MediaMetadata.Builder().setTitle(label.ifBlank { s.name }).setArtist(s.genre).build()).build())
            c.prepare(); c.play(); isPlaying = true
        }
    }

    internal fun refreshVersions() {
        val data = Api.getJson("https://radio.example/downloads-version.json") ?: return
        // Each platform keeps its previous value when the JSON lacks that key.
        versions = mapOf("windows" to data.optString("windows", versions["windows"] ?: ""), "macos" to data.optString("macos", versions["macos"] ?: ""), "android" to data.optString("android", versions["android"] ?: ""))
    }

    private fun pushSessionMeta(title: String, art: Bitmap?, sid: Int) {
        val c = controller ?: return
        val s = Station.byId(sid) ?: return
        val cur = c.currentMediaItem ?: return
        // Metadata is pushed only if the current item belongs to the title's station. A late update
        // after a switch does not relabel another stream.
        if (cur.mediaId != s.id.toString()) return
        val meta = MediaMetadata.Builder().setTitle(title.ifBlank { s.name }).setArtist(s.name).setAlbumTitle("RADIOBOX")
        if (art != null && !art.isRecycled) {
            // Artwork is embedded as JPEG at quality 82; recycled bitmaps are skipped.
            val bos = ByteArrayOutputStream(); art.compress(Bitmap.CompressFormat.JPEG, 82, bos)
            meta.setArtworkData(bos.toByteArray(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }
        // A failed replace is ignored, so the metadata simply stays as it was.
        runCatching { c.replaceMediaItem(c.currentMediaItemIndex, cur.buildUpon().setMediaMetadata(meta.build()).build()) }
    }

    /**
     * Example: volume 80 gives 0.8 times the trim gain of the current loudness mode.
     */
    private fun outputGain(): Float = (prefs.volume / 100f) * LoudnessFx.trimGain(prefs.loudLab)
    private fun save() = PrefsStore.save(getApplication(), prefs)

    private fun hasLocation(): Boolean =
        ContextCompat.checkSelfPermission(getApplication(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED

    private fun lastLocation(): Pair<Double, Double>? {
        if (!hasLocation()) return null
        val lm = getApplication<Application>().getSystemService(LocationManager::class.java) ?: return null
        // The network provider is tried first, then GPS; exceptions from either are swallowed as
        // "no location".
        val loc = runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
            ?: runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
            ?: return null
        return loc.latitude to loc.longitude
    }

    /**
     * The media id is the station id as a string; onMedia parses it and pushSessionMeta compares
     * against it.
     */
    private fun Station.toItem() = MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(streamUrl)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(name).setArtist(genre).setAlbumTitle("RADIOBOX").build())
        .build()

    private fun normalizeHex(v: String?): String? {
        val s = v?.trim()?.removePrefix("#")?.lowercase() ?: return null
        // Example: " #ABCDEF" becomes "abcdef", while "abc" or "#12345g" gives null.
        return if (Regex("^[0-9a-f]{6}$").matches(s)) s else null
    }

    /** ARGB bitmap → RGBA int array, downscaled to 48×48. */
    internal fun bitmapRgba(bmp: Bitmap): IntArray {
        val size = 48
        val scaled = Bitmap.createScaledBitmap(bmp, size, size, true)
        val px = IntArray(size * size)
        scaled.getPixels(px, 0, size, 0, 0, size, size)
        // createScaledBitmap can return the source itself when the size already matches, so only a
        // distinct copy is recycled.
        if (scaled !== bmp) scaled.recycle()
        val out = IntArray(px.size * 4)
        for (i in px.indices) {
            val c = px[i]
            out[i * 4] = (c ushr 16) and 0xFF
            out[i * 4 + 1] = (c ushr 8) and 0xFF
            out[i * 4 + 2] = c and 0xFF
            // Alpha moves from the top byte to the fourth slot: 0x80112233 becomes 0x11, 0x22,
            // 0x33, 0x80.
            out[i * 4 + 3] = (c ushr 24) and 0xFF
        }
        return out
    }
}
