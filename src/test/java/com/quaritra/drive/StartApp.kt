/*
 * Runs the launcher activity under Robolectric with native graphics on a fixed 360x780dp xhdpi
 * screen. It steps the main looper until the splash route is left, then prints the route and
 * writes a PNG of the window. main runs the test as a plain program through JUnitCore, printing
 * each failure trace and exiting 0 on success or 1 on any failure.
 */
package com.quaritra.drive

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command (README): runs the manifest's launcher activity past the splash, prints its route, saves target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<DriveApp>()
        // Starting from the package manager's launch intent means the manifest's launcher entry is
        // what runs. The cast below then requires that entry to be MainActivity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().get() as MainActivity
        val looper = shadowOf(Looper.getMainLooper())
        val route = { activity.navController.currentDestination?.route }
        // Runs at most 300 rounds of 50 ms looper time, about 15 s simulated. The short real sleep
        // gives background threads time to post their work. Once the route leaves splash, the
        // remaining rounds do nothing.
        for (i in 0 until 300) if (route() == "splash") { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        // A further 500 ms of looper time lets the new destination compose before the capture.
        looper.idleFor(Duration.ofMillis(500))
        println("route: ${route()}")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // PixelCopy reports back through a main-looper handler, so idle() must run before the
        // bitmap is written.
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        looper.idle()
        // The path is relative to the working directory, and the stream only opens if the target
        // folder already exists.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
