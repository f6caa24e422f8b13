package ru.bravavia.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import standin.StandIn

/** The app as launched: the activity, the service and what a test reads and taps. */
class App(val controller: ActivityController<MainActivity>, val service: ServiceController<PlaybackService>) {
    val activity: MainActivity get() = controller.get()
    val decor: View get() = activity.window.decorView
    val radio: RadioModel get() = ViewModelProvider(activity)[RadioModel::class.java]
    /**
     * first() throws if the service holds no session.
     */
    val player: Player get() = service.get().sessions.first().player
    fun texts() = Host.texts(decor)
    fun tap(what: String) = Host.tap(decor, what)
    /** Delivers a link to the running activity, as a phone does for a singleTop activity. */
    fun link(url: String) { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url))); Host.idle(100) }
}

/** The phone's part that Robolectric leaves to the test: the service's bind, reading and tapping the screen, time. */
object Host {
    /**
     * One app at a time; end() tears down this one and clears it.
     */
    private var running: App? = null

    /**
     * Starts the app as the launcher does, or through [link], with the stand-in server. bindService starts nothing
     * in Robolectric, so the real PlaybackService is created here and its session binder handed to the controller's
     * bind, as a phone would.
     */
    fun launch(link: String? = null): App {
        // Points the app at the server before the service or the activity can reach the network.
        StandIn.pointAppHere()
        val app = RuntimeEnvironment.getApplication()
        // Only created, not started: the controller's bind below is what connects to it.
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, PlaybackService::class.java), service.get().onBind(bind))
        // Lifecycle keeps its model factory, with the first test's application, in a static: each test is a fresh process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        running = App(Robolectric.buildActivity(MainActivity::class.java, intent), service)
        // setup() takes the activity through create, start and resume to visible.
        running!!.controller.setup()
        // Boot work (palette, weather, titles) gets a second of app time before the test reads
        // anything.
        idle(1000)
        return running!!
    }

    /** The user grants coarse location, and the device knows where it is. */
    fun locate(lat: Double, lon: Double) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The network provider is the one a coarse location grant covers.
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lon })
    }

    /**
     * Closes the activity (its model's work ends with it) and stops the service, so that its session leaves the
     * process-wide registry before the next test.
     */
    fun end() {
        // Lifecycle order is kept: the activity is paused, stopped and destroyed before the
        // service goes.
        running?.run { controller.pause().stop().destroy(); service.destroy() }
        running = null
    }

    /**
     * Compose roots sit somewhere in the view tree; every one is found, including nested ones.
     */
    private fun roots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(decor: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        // Pre-order walk, so a parent comes before its children and "first" means topmost in the
        // tree.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The unmerged tree keeps each text on its own node; a merged one would fold child texts
        // into a parent's label.
        roots(decor).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Text and description are joined with no separator, so a node with both matches only the
     * joined string.
     */
    fun label(n: SemanticsNode): String = (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
        (n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") ?: "")

    /** Every text and description on the screen, in tree order. */
    fun texts(decor: View): List<String> = nodes(decor).map(::label).filter { it.isNotBlank() }

    /**
     * Exact match only; the error lists every label on screen to show what was there.
     */
    fun node(decor: View, what: String): SemanticsNode =
        nodes(decor).firstOrNull { label(it) == what } ?: error("no '$what' on screen: ${texts(decor)}")

    private fun clickable(n: SemanticsNode): SemanticsNode {
        var c: SemanticsNode? = n
        // Climbs to the nearest ancestor with a click action, as a finger on a label hits its
        // button.
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        return c ?: error("'${label(n)}' is not clickable")
    }

    /**
     * Runs the click action directly: no touch events are sent, so gesture handling is not
     * exercised.
     */
    fun click(n: SemanticsNode) { clickable(n).config[SemanticsActions.OnClick].action!!.invoke() }

    /** Taps the first item whose text or description is [what] (its nearest clickable ancestor, as a finger would). */
    fun tap(decor: View, what: String) = click(node(decor, what))

    /** The clickable items on the line of the last [what], left to right (for controls drawn without a label). */
    fun row(decor: View, what: String): List<SemanticsNode> {
        // The line is the vertical span of the last matching item's clickable.
        val line = clickable(nodes(decor).last { label(it) == what }).boundsInWindow
        // An item is on the line when its centre lies within that span, even if heights differ.
        return nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInWindow.center.y in line.top..line.bottom }
            .sortedBy { it.boundsInWindow.left }
    }

    /** A finger pressed and lifted at a point of the window. */
    fun touch(decor: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events share the down time t; metaState 0.
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, action, x, y, 0))
            idle(20)
        }
    }

    /** The text of the next share sent through the chooser. */
    fun sharedText(): String {
        var sent: Intent? = null
        val app = RuntimeEnvironment.getApplication()
        // nextStartedActivity consumes each started activity, so non-chooser starts are dropped
        // while waiting.
        until(what = "the chooser") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { sent = it } != null }
        // The typed getParcelableExtra needs API 33 or later.
        return sent!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** Lets app time pass until [done] holds, or fails after [ms] of it. */
    fun until(ms: Long = 20_000, what: String = "condition", done: () -> Boolean) {
        var left = ms
        // done is checked before any time passes; the default 20 000 ms allows at most 400 steps
        // of 50.
        while (!done()) { check(left > 0) { "timed out waiting for $what" }; idle(50); left -= 50 }
    }

    /** Lets [ms] of app time pass in small steps, giving real time to the network and the player threads. */
    fun idle(ms: Long) {
        // 10 ms steps, at least one: idle(1000) is 100 steps, idle(5) still runs one of 10 ms.
        repeat((ms / 10).toInt().coerceAtLeast(1)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            // The looper's clock is simulated; the short real sleep lets network and player
            // threads move.
            Thread.sleep(2)
        }
    }
}
