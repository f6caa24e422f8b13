package ru.bravavia.app

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in Robolectric with the stand-in server, as the README says
 * (mvn -q test -Dtest=Start -Dlink=… -Dlink2=… -Dseconds=… -Dtaps=a,b -Dlocation=lat,lon).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun run() {
        val seconds = (System.getProperty("seconds") ?: "5").toLong()
        System.getProperty("location")?.takeIf { it.isNotBlank() }?.let { where ->
            val (lat, lon) = where.split(',').map { it.trim().toDouble() }
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
                LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lon })
        }
        val (activity, _) = Host.launch(System.getProperty("link")?.takeIf { it.isNotBlank() })
        Host.idle(seconds * 1000)
        System.getProperty("link2")?.takeIf { it.isNotBlank() }?.let {
            activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            Host.idle(seconds * 1000)
        }
        val decor = activity.get().window.decorView
        System.getProperty("taps")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach {
            Host.tap(decor, it)
            Host.idle(2000)
        }
        println("=== screen")
        Host.texts(decor).forEach { println(it) }
        println("=== title: ${activity.get().title}")
        val shot = File("target/screen.png").absoluteFile
        shot.outputStream().use { decor.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: $shot")
    }
}
