/*
 * Acts as a command-line launcher that reads the system properties and installs the optional
 * scraper file. It then starts MainActivity and waits until the searching text is gone before
 * printing the screen. Without contentId and contentType the app-name screen has no searching
 * text, so the wait ends at once.
 */
package com.sysalin.tv

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.RuntimeEnvironment
import com.sysalin.app.features.plugins.PluginManager
import com.sysalin.app.features.plugins.Scraper
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start command (README): Robolectric, the Android host here, creates SysalinApplication and
 * launches MainActivity with the extras -DcontentId and -DcontentType, and -Dscraper=<file.js> as an
 * enabled scraper; once the stream search is over it prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Without the scraper property the scraper list stays as it was. The file name serves as
        // both the id and the display name.
        System.getProperty("scraper")?.let { File(it) }?.let { file ->
            PluginManager.scrapers.value = listOf(Scraper(file.name, file.name, file.readText()))
        }
        val app = RuntimeEnvironment.getApplication() as SysalinApplication
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("contentId", System.getProperty("contentId"))
            .putExtra("contentType", System.getProperty("contentType"))
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use {
            val searching = app.getString(R.string.searching_streams)
            compose.mainClock.autoAdvance = false // executeAllScrapers' timeout runs on this clock: a frame at a time
            // The wait lasts up to 70 seconds of wall time, with one frame per poll.
            compose.waitUntil(70_000) { compose.mainClock.advanceTimeByFrame(); searching !in compose.screenTexts() }
            println(compose.screenTexts().joinToString("\n", "--- screen ---\n", "\n--------------"))
        }
    }
}
