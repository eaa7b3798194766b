/*
 * Checks the warm-up that follows the intro: nine parts shown in the part view, each with a
 * countdown in the countdown view, stepped through by long press, left swipe or a held volume-down
 * key. The tests also cover when volume-up opens GameSelection, when keys close the activity, and
 * that leaving and coming back keeps one countdown. Countdown progress is read from the
 * "[updateCountdown()] " log tag.
 */
package com.evrato.antidementiaprotector_kso

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WarmUpTest : AppDriver() {

    private val grey = Color.rgb(64, 64, 64)

    /**
     * Drains every start recorded so far and fails on any that is not GameSelection, so each call
     * counts only the starts since the last call.
     */
    private fun gameSelectionsStarted(): Int {
        var count = 0
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return count
            assertEquals(GameSelection::class.java.name, intent.component!!.className)
            count++
        }
    }

    @Test
    fun touchWalksThroughTheNineParts() {
        start()
        endIntro()
        ShadowLog.clear()
        longPress(part)
        assertEquals(View.VISIBLE, countdown.visibility)
        val parts = mutableListOf(shown(part)!!)
        // The first part has a grey corner and some pure green.
        assertEquals(grey, parts[0].getPixel(0, 0))
        assertTrue(Color.GREEN in colours(part))

        advance(5000)
        assertTrue(Color.YELLOW in colours(countdown))
        longPress(part)                                   // the countdown has not run out
        assertSame(parts[0], shown(part))
        advance(5000)
        // Over these ten seconds the countdown logs 8 down to 0, nine entries.
        assertEquals((8 downTo 0).map { "$it" }, ShadowLog.getLogsForTag("[updateCountdown()] ").map { it.msg })

        longPress(part)                                   // the part is complete
        parts += shown(part)!!
        repeat(7) {
            swipeLeft(part)
            parts += shown(part)!!
        }
        // The long press and the seven swipes each moved on at once, giving nine different
        // bitmaps; a swipe on the last part keeps it.
        assertEquals(9, parts.distinct().size)
        swipeLeft(part)
        assertSame(parts.last(), shown(part))

        advance(10_000)
        // Once the last countdown ends, its view shows grey and white but no yellow, and neither
        // touch moves past the last part.
        assertEquals(setOf(grey, Color.WHITE), colours(countdown).filter { it == grey || it == Color.WHITE }.toSet())
        assertFalse(Color.YELLOW in colours(countdown))
        longPress(part)
        swipeLeft(part)
        assertSame(parts.last(), shown(part))
    }

    @Test
    fun volumeDownHeldIsNext() {
        start()
        endIntro()
        // A 300 ms hold sends no repeats and changes nothing, while the 1000 ms hold below, with
        // six repeats, starts the first part.
        holdKey(KeyEvent.KEYCODE_VOLUME_DOWN, 300)
        holdKey(KeyEvent.KEYCODE_VOLUME_UP, 300)
        assertEquals(View.GONE, countdown.visibility)
        assertEquals(0, gameSelectionsStarted())

        holdKey(KeyEvent.KEYCODE_VOLUME_DOWN, 1000)
        assertEquals(View.VISIBLE, countdown.visibility)
        val first = shown(part)
        holdKey(KeyEvent.KEYCODE_VOLUME_DOWN, 1000)       // the countdown has not run out
        assertSame(first, shown(part))
        advance(10_000)
        holdKey(KeyEvent.KEYCODE_VOLUME_DOWN, 1000)
        assertNotSame(first, shown(part))
    }

    @Test
    fun volumeDownDuringTheIntroStartsTheFirstCountdown() {
        start()
        holdKey(KeyEvent.KEYCODE_VOLUME_DOWN, 1000)
        ShadowLog.clear()
        endIntro()
        // Only "8" is logged in the one second of endIntro, so the first countdown began as the
        // intro ended.
        assertEquals(listOf("8"), ShadowLog.getLogsForTag("[updateCountdown()] ").map { it.msg })
    }

    @Test
    fun leavingAndComingBackKeepsOneCountdown() {
        start()
        endIntro()
        longPress(part)
        controller.pause().stop().restart().resume()
        ShadowLog.clear()
        // Three seconds log each value once, so no second countdown runs after the restart.
        advance(3000)
        assertEquals(listOf("8", "7", "6"), ShadowLog.getLogsForTag("[updateCountdown()] ").map { it.msg })
    }

    @Test
    fun gameSelectionOpens() {
        start()
        // Right after start, a 1 s hold opens GameSelection once, while the 3 s hold below opens
        // none.
        holdKey(KeyEvent.KEYCODE_VOLUME_UP, 1000)
        assertEquals(1, gameSelectionsStarted())
        holdKey(KeyEvent.KEYCODE_VOLUME_UP, 3000)         // the warm-up is not finished
        assertEquals(0, gameSelectionsStarted())

        finishWarmUp()
        // After the warm-up, a long press on the countdown view opens it too.
        longPress(countdown)
        assertEquals(1, gameSelectionsStarted())
        holdKey(KeyEvent.KEYCODE_VOLUME_UP, 3000)         // once, whatever the repeats
        assertEquals(1, gameSelectionsStarted())
    }

    @Test
    fun longVolumeDownClosesOnlyAfterTheWarmUp() {
        start()
        holdKey(KeyEvent.KEYCODE_VOLUME_DOWN, 3000)       // the warm-up is not finished
        assertFalse(activity.isFinishing)
        finishWarmUp()
        holdKey(KeyEvent.KEYCODE_VOLUME_DOWN, 3000)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backCloses() {
        start()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dragLeavingTheViewCancelsTheSwipe() {
        start()
        endIntro()
        longPress(part)
        val first = shown(part)
        // Ending the drag at x = -50, outside the view, leaves the part in place; a normal swipe
        // afterwards still moves on.
        swipeLeft(part, endX = -50f)
        assertSame(first, shown(part))
        swipeLeft(part)
        assertNotSame(first, shown(part))
    }
}
