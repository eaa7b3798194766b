/*
 * Checks that an error answer from the list page reaches the callback as null and not as an empty
 * list.
 */
package com.evrato.antidementiaprotector_kso

import mediahost.MediaHost
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.HttpHelper
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HttpHelperTest {

    @Test
    fun errorAnswerGivesNull() {
        // An empty media folder has no IntroImages, so the list page answers 404
        MediaHost(Files.createTempDirectory("media").toFile()).use {
            val done = CountDownLatch(1)
            // Starts as an empty list so that only a null handed over by the callback passes.
            var fileList: ArrayList<String>? = arrayListOf()
            HttpHelper().fetchFileList("https://www.media-host.example/BADP246/listfiles.php", "IntroImages") {
                fileList = it
                done.countDown()
            }
            // The callback runs on HttpHelper's own thread; the latch waits up to 10 s for it.
            assertTrue(done.await(10, TimeUnit.SECONDS))
            assertNull(fileList)
        }
    }
}
