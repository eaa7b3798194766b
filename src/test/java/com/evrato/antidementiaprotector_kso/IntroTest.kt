/*
 * Checks the intro shown before the warm-up: the list requests made at start, the fade between
 * image pairs, the swipe and the long press, the intro ending by itself, failing or empty lists,
 * and the activity going away. Most tests call fadeShown, which waits for the first image, then
 * move the looper clock and read pixels of the part view.
 */
package com.evrato.antidementiaprotector_kso

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Looper
import android.view.View
import mediahost.MediaHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntroTest : AppDriver() {

    private fun centre() = shown(part)!!.let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * Only image fetches, leaving out the list requests.
     */
    private fun imageRequests() = host!!.requests.filter { it.endsWith(".png") }

    private fun fadeShown() {
        start()
        advanceUntil { shown(part) != null }
    }

    @Test
    fun startAsksTheServerForBothLists() {
        start()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, countdown.visibility)
        assertEquals("Loading image list ...", ShadowToast.getTextOfLatestToast())
        // waitUntil moves no clock, so only real time lets both list threads reach the server.
        waitUntil { host!!.requests.size == 2 }
        assertEquals(
            setOf("/BADP246/listfiles.php?path=IntroImages", "/BADP246/listfiles.php?path=Images%2FSimmeredJourney246"),
            host!!.requests.toSet()
        )
    }

    @Test
    fun overlayFadesInOverTheBase() {
        fadeShown()
        val first = centre()
        // The first frame is mostly blue with almost no red; three seconds later red has risen by
        // over 40 and blue has fallen, with green still zero.
        assertTrue(Color.red(first) < 8 && Color.blue(first) > 100)
        advance(3000)
        val later = centre()
        assertTrue(Color.red(later) > Color.red(first) + 40 && Color.blue(later) < Color.blue(first))
        assertEquals(0, Color.green(later))
        assertTrue(imageRequests().any { it.contains("/IntroImages/IntroK") })
        assertFalse(imageRequests().any { it.contains("cover") })
    }

    @Test
    fun leftSwipeRestartsTheFadeWithANewPair() {
        fadeShown()
        advance(3000)
        ShadowLog.clear()
        swipeLeft(part)
        // Four image requests means a second pair was fetched, and near-zero red means the fade
        // began again from its start.
        advanceUntil { imageRequests().size == 4 && Color.red(centre()) < 8 }
        advance(1000)
        // After the swipe the intro count logs 29 first, so the count began again.
        assertEquals("29", ShadowLog.getLogsForTag("[initialModeCountDown]").first().msg)
        assertFalse(imageRequests().any { it.contains("cover") })
    }

    @Test
    fun longPressEndsTheIntro() {
        fadeShown()
        longPress(part)
        advance(1000)
        assertTrue(showsTitle())
        val title = shown(part)
        // The same Bitmap instance two seconds later shows that nothing replaced the title.
        advance(2000)
        assertSame(title, shown(part))
    }

    @Test
    fun introEndsByItselfAboutThirtyTicksAfterTheLists() {
        fadeShown()
        // At 29 s the corner is not yet black; by 33 s the title shows.
        advance(29_000)
        assertNotEquals(Color.BLACK, shown(part)!!.getPixel(0, 0))
        advance(4000)
        assertTrue(showsTitle())
    }

    @Test
    fun listFailureLoadsNoImageAndTheIntroStillEnds() {
        start(withServer = false)
        // With no server the list requests fail and the app shows this toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "[?] Failed to load image list." }
        advance(31_000)
        assertNull(part.drawable)
        advance(1000)
        assertTrue(showsTitle())
    }

    @Test
    fun emptyListsLoadNoImageAndTheIntroStillEnds() {
        val media = Files.createTempDirectory("media").toFile()
        // Both folders exist but hold no files, so each list answers 200 with no names.
        listOf("IntroImages", "Images/SimmeredJourney246").forEach { File(media, "BADP246/$it").mkdirs() }
        host = MediaHost(media)
        start(withServer = false)
        advanceUntil { host!!.requests.size == 4 }
        advance(1000)
        assertNull(shown(part))
        advance(32_000)
        assertTrue(showsTitle())
    }

    @Test
    fun leavingDuringTheIntroReleasesItsLoops() {
        fadeShown()
        controller.pause().stop().destroy()
        ShadowLog.clear()
        advance(40_000)
        assertTrue(ShadowLog.getLogs().none { it.tag == "[initialModeCountDown]" })
        // A zero next task time means no task is left on the looper after the destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
