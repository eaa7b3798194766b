/*
 * Base class for the Robolectric tests: a test calls start, then acts through these helpers, and
 * each step moves the paused main looper's clock by hand, so nothing timed happens unless a helper
 * advances it. The app's downloads run on real threads, so poll mixes real sleeps with looper
 * steps to let their results arrive. The pixel helpers read whatever bitmap an ImageView shows at
 * that moment, and stopServer closes the server after each test.
 */
package com.evrato.antidementiaprotector_kso

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import mediahost.MediaHost
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Drives MainActivity as a person would under Robolectric: touches on its views, held volume keys
// and the main looper's clock, waiting for the app's download threads where a step needs them.
abstract class AppDriver {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    /**
     * Null when start ran with withServer = false, unless the test set its own host first; start
     * then leaves that host alone, and stopServer still closes it.
     */
    var host: MediaHost? = null

    val part: ImageView get() = activity.findViewById(R.id.iv_warminguppart)
    val countdown: ImageView get() = activity.findViewById(R.id.iv_countdown)

    fun start(withServer: Boolean = true) {
        // The server is made before setup() so it is listening when the activity's first list
        // requests go out.
        if (withServer) host = MediaHost()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun stopServer() {
        host?.close()
    }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // Runs the main looper without moving its clock until the condition holds
    fun waitUntil(condition: () -> Boolean) = poll(condition) { shadowOf(Looper.getMainLooper()).idle() }

    // Moves the clock 100 ms at a time until the condition holds
    fun advanceUntil(condition: () -> Boolean) = poll(condition) { advance(100) }

    /**
     * Runs up to 300 rounds of a 30 ms sleep and a step: about 9 s of real time, and for
     * advanceUntil up to 30 s of looper time. The condition is checked before each step, so a
     * condition that already holds runs nothing.
     */
    private fun poll(condition: () -> Boolean, step: () -> Unit) {
        repeat(300) {
            if (condition()) return
            Thread.sleep(30)
            step()
        }
        fail("the app did not get there in time")
    }

    fun shown(view: ImageView): Bitmap? = (view.drawable as? BitmapDrawable)?.bitmap

    fun colours(view: ImageView): Set<Int> {
        // Throws on the !! when the view shows no bitmap; the set holds distinct ARGB values, so a
        // test can ask whether one exact colour appears anywhere.
        val bitmap = shown(view)!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.toSet()
    }

    // The title is yellow on black
    fun showsTitle() = shown(part)?.getPixel(0, 0) == Color.BLACK && Color.YELLOW in colours(part)

    private fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100f, 0))
    }

    // Held past 500 ms, then moved, as the touch listener reads a long press
    fun longPress(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 100f)
        advance(600)
        touch(view, MotionEvent.ACTION_MOVE, 102f)
        touch(view, MotionEvent.ACTION_UP, 102f)
    }

    fun swipeLeft(view: View, endX: Float = 100f) {
        touch(view, MotionEvent.ACTION_DOWN, 300f)
        touch(view, MotionEvent.ACTION_MOVE, endX)
        touch(view, MotionEvent.ACTION_UP, endX)
    }

    // A key held for the given time repeats every 100 ms after the first 500 ms, as on a device
    fun holdKey(keyCode: Int, millis: Long) {
        val downTime = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0))
        var held = 0L
        var repeats = 0
        // For 1000 ms: ten 100 ms steps with repeats sent at 500 through 1000 ms, six in all, then
        // advance(0). For 300 ms: three steps and no repeat. For 250 ms: two steps and a last
        // advance of 50.
        while (held + 100 <= millis) {
            advance(100)
            held += 100
            if (held >= 500) {
                activity.dispatchKeyEvent(
                    KeyEvent(downTime, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, ++repeats)
                )
            }
        }
        advance(millis - held)
        activity.dispatchKeyEvent(KeyEvent(downTime, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0))
    }

    fun endIntro() {
        longPress(part)
        // One more second, after which IntroTest expects the title to be showing.
        advance(1000)
    }

    // Ends the intro, starts the warm-up and swipes through the nine parts until the last countdown ends
    fun finishWarmUp() {
        endIntro()
        longPress(part)
        repeat(8) { swipeLeft(part) }
        // The 10 s cover the last countdown, which the tests see logging 8 down to 0 over that
        // span.
        advance(10_000)
    }
}
