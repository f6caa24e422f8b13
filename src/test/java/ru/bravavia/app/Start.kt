/*
 * Runs the app by system properties for a look by hand. It sets an optional location, launches
 * with an optional link, waits, delivers an optional second link, taps the given labels, then
 * prints the screen's texts and title and saves a PNG of the window.
 */
package ru.bravavia.app

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in Robolectric with the stand-in server, as the README says
 * (mvn -q test -Dtest=Start -Dlink=… -Dlink2=… -Dseconds=… -Dtaps=a,b -Dlocation=lat,lon).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun run() {
        // Each wait is this many seconds of app time, 5 by default.
        val seconds = (System.getProperty("seconds") ?: "5").toLong()
        System.getProperty("location")?.takeIf { it.isNotBlank() }?.let { where ->
            val (lat, lon) = where.split(',').map { it.trim().toDouble() }
            Host.locate(lat, lon)
        }
        val app = Host.launch(System.getProperty("link")?.takeIf { it.isNotBlank() })
        Host.idle(seconds * 1000)
        // The second link reaches the running activity and is followed by the same wait.
        System.getProperty("link2")?.takeIf { it.isNotBlank() }?.let {
            app.link(it)
            Host.idle(seconds * 1000)
        }
        val decor = app.decor
        // taps are comma-separated labels, each followed by 2 s.
        System.getProperty("taps")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach {
            app.tap(it)
            Host.idle(2000)
        }
        println("=== screen")
        Host.texts(decor).forEach { println(it) }
        println("=== title: ${app.activity.title}")
        val shot = File("target/screen.png").absoluteFile
        // NATIVE graphics mode makes drawToBitmap render real pixels, written at quality 100 to
        // target/screen.png.
        shot.outputStream().use { decor.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: $shot")
    }
}
