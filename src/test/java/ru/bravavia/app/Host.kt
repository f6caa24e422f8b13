package ru.bravavia.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import standin.StandIn

/** The phone's part that Robolectric leaves to the test: reading and tapping the Compose screen, letting time pass. */
object Host {
    private var running: ServiceController<PlaybackService>? = null

    /**
     * Starts the app as the launcher does, or through [link]. bindService starts nothing in Robolectric, so the
     * real PlaybackService is created here and its session binder handed to the controller's bind, as a phone would.
     */
    fun launch(link: String? = null): Pair<ActivityController<MainActivity>, ServiceController<PlaybackService>> {
        StandIn.pointAppHere()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { running = it }
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, PlaybackService::class.java), service.get().onBind(bind))
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup() to service
    }

    private fun roots(v: View): List<RootForTest> = when {
        v is RootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(decor: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots(decor).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun label(n: SemanticsNode): String = (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
        (n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") ?: "")

    /** Every text and description on the screen, in tree order. */
    fun texts(decor: View): List<String> = nodes(decor).map(::label).filter { it.isNotBlank() }

    /** Taps the first clickable node (or its nearest clickable ancestor) whose text or description is [what]. */
    fun tap(decor: View, what: String) {
        var n: SemanticsNode? = nodes(decor).firstOrNull { label(it) == what } ?: error("no '$what' on screen: ${texts(decor)}")
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val click = n?.config?.getOrNull(SemanticsActions.OnClick) ?: error("'$what' is not clickable")
        click.action?.invoke()
        idle(50)
    }

    /** Stops the service, so that its session leaves the process-wide registry before the next test. */
    fun end() { running?.destroy(); running = null }

    fun model(activity: MainActivity): RadioModel = ViewModelProvider(activity)[RadioModel::class.java]

    /** Lets app time pass until [done] holds, or fails after [ms] of it. */
    fun until(ms: Long = 20_000, what: String = "condition", done: () -> Boolean) {
        var left = ms
        while (!done()) { check(left > 0) { "timed out waiting for $what" }; idle(50); left -= 50 }
    }

    /** Lets [ms] of app time pass in small steps, giving real time to the network and the player threads. */
    fun idle(ms: Long) {
        repeat((ms / 10).toInt().coerceAtLeast(1)) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }
}
