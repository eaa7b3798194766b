/*
 * Runs the app against the local media server for a set time and saves one screenshot for a person
 * to look at, asserting nothing along the way.
 */
package com.evrato.antidementiaprotector_kso

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import mediahost.MediaHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

// The README's start, not part of the test run: with the stand-in media server up, launches the
// activity of the manifest's launcher intent, as Android does, runs the main looper for -Dseconds
// seconds (10 when not given) with the app's log on the terminal, then saves the screen to
// target/screen.png.
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Sends the app's android.util.Log output to standard out.
        ShadowLog.stream = System.out
        MediaHost().use {
            val app = RuntimeEnvironment.getApplication()
            // The activity class comes from the manifest's launcher intent, so the !! fails the
            // run when the package has none.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

            // The download threads run in real time beside the main looper's clock
            repeat(System.getProperty("seconds", "10").toInt() * 10) {
                // Each round sleeps 20 ms of real time and moves the clock 100 ms, so there are
                // ten rounds per looper second; -Dseconds=5 gives 50 rounds, 5 s of looper time
                // for about 1 s of sleeping.
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to target/screen.png")
        }
    }
}
