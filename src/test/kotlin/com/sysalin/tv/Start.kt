package com.sysalin.tv

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysalin.app.features.plugins.PluginManager
import com.sysalin.app.features.plugins.Scraper
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
        System.getProperty("scraper")?.let { File(it) }?.let { file ->
            PluginManager.scrapers.value = listOf(Scraper(file.name, file.name, file.readText()))
        }
        val app = ApplicationProvider.getApplicationContext<SysalinApplication>()
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("contentId", System.getProperty("contentId"))
            .putExtra("contentType", System.getProperty("contentType"))
        ActivityScenario.launch<MainActivity>(intent).use {
            val searching = app.getString(R.string.searching_streams)
            compose.waitUntil(70_000) { searching !in compose.screenTexts() }
            println(compose.screenTexts().joinToString("\n", "--- screen ---\n", "\n--------------"))
        }
    }
}
