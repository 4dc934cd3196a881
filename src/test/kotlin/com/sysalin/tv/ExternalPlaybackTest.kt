/*
 * Drives the activity's ExternalPlaybackTracker through Robolectric. A player's result in either
 * key spelling becomes the content's watch progress, and a result with no pending session is
 * ignored. Coming back to the foreground with a session still pending records the time since
 * launch.
 */
package com.sysalin.tv

import android.app.Activity
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playback.ExternalPlaybackTracker.Session
import repository.WatchProgress

@RunWith(RobolectricTestRunner::class)
class ExternalPlaybackTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val tracker = activity.externalPlaybackTracker
    /**
     * This is a getter, so each read sees the repository's latest list.
     */
    private val progress get() = activity.watchProgressRepository.progress.value

    @After
    fun close() = controller.close()

    /** Plays a stream and lets the player answer with [extras]. */
    private fun playAndReturn(vararg extras: Pair<String, Long>) {
        tracker.play(Session("603", "movie", "https://example.com/603.m3u8"))
        val player = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, player.action)
        assertEquals("https://example.com/603.m3u8", player.dataString)
        assertTrue(player.getBooleanExtra("return_result", false))
        val result = Intent()
        extras.forEach { (name, value) -> result.putExtra(name, value) }
        // Delivers the reply to the activity's result launcher, which passes it on to onResult.
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, result)
    }

    @Test
    fun playerResultIsSavedAsTheContentsProgress() {
        playAndReturn("position" to 1_200L, "duration" to 5_400L)
        assertEquals(listOf(WatchProgress("603", "movie", 1_200, 5_400)), progress)
        // A handled result clears the pending session.
        assertNull(tracker.pendingSession)

        playAndReturn("extra_position" to 3_000L, "extra_duration" to 5_400L) // VLC's names
        // The second result replaces the first entry for the same content instead of adding a new
        // one.
        assertEquals(listOf(WatchProgress("603", "movie", 3_000, 5_400)), progress)
    }

    @Test
    fun resultWithoutPendingSessionSavesNothing() {
        tracker.onResult(Activity.RESULT_OK, Intent().putExtra("position", 1_200L))
        assertEquals(emptyList<WatchProgress>(), progress)
    }

    @Test
    fun startWithPendingSessionSavesTheTimeSinceLaunch() {
        // startedAtMs is set 5 seconds back, so the saved position is at least 5,000 ms.
        tracker.play(Session("603", "movie", "https://example.com/603.m3u8", System.currentTimeMillis() - 5_000))
        controller.pause().stop().start()
        assertTrue(progress.toString(), progress.single().positionMs >= 5_000)
    }
}
