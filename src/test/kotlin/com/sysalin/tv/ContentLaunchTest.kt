/*
 * Launches MainActivity with content extras and one in-memory scraper, then waits for the
 * scraper's stream to appear. It clicks the stream and checks that an external player was asked to
 * open its URL.
 */
package com.sysalin.tv

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sysalin.app.features.plugins.PluginManager
import com.sysalin.app.features.plugins.Scraper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentLaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun contentListsTheScrapersStreamsAndPlaysTheChosenOne() {
        // The demo scraper builds its title and URL from its two arguments, which gives "Demo
        // movie 603" here.
        PluginManager.scrapers.value = listOf(
            Scraper("demo", "Demo", """async function getStreams(id, type) { return [{ title: "Demo " + type + " " + id, url: "https://example.com/" + id + ".m3u8" }]; }"""),
        )
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java).putExtra("contentId", "603").putExtra("contentType", "movie")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            compose.mainClock.autoAdvance = false // executeAllScrapers' timeout runs on this clock: a frame at a time
            // Each poll moves the compose clock one frame, for up to 30 seconds of wall time,
            // until the stream's title is shown.
            compose.waitUntil(30_000) { compose.mainClock.advanceTimeByFrame(); "Demo movie 603" in compose.screenTexts() }
            compose.onNodeWithText("Demo movie 603").performClick()
            // The click starts an activity for a result, with ACTION_VIEW as the action and the
            // stream's URL as data.
            val player = shadowOf(controller.get()).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_VIEW, player.action)
            assertEquals("https://example.com/603.m3u8", player.dataString)
        }
    }
}
