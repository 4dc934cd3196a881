package com.sysalin.tv

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil3.gif.AnimatedImageDecoder
import coil3.svg.SvgDecoder
import com.sysalin.app.features.plugins.PluginManager
import com.sysalin.app.features.plugins.Scraper
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SysalinApplication>()

    @After
    fun clearScrapers() {
        PluginManager.scrapers.value = emptyList()
    }

    @Test
    fun startShowsTheAppName() {
        ActivityScenario.launch(MainActivity::class.java).use {
            assertEquals(listOf("Sysalin"), compose.screenTexts())
        }
    }

    @Test
    fun contentListsTheScrapersStreamsAndPlaysTheChosenOne() {
        PluginManager.scrapers.value = listOf(
            Scraper("demo", "Demo", """async function getStreams(id, type) { return [{ title: "Demo " + type + " " + id, url: "https://example.com/" + id + ".m3u8" }]; }"""),
        )
        val intent = Intent(app, MainActivity::class.java).putExtra("contentId", "603").putExtra("contentType", "movie")
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitUntil(30_000) { "Demo movie 603" in compose.screenTexts() }
            compose.onNodeWithText("Demo movie 603").performClick()
            scenario.onActivity { activity ->
                val player = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_VIEW, player.action)
                assertEquals("https://example.com/603.m3u8", player.dataString)
            }
        }
    }

    @Test
    fun storedLanguageTagSetsTheActivityLocale() {
        val system = Locale.getDefault()
        fun languageWith(tag: String): String {
            app.getSharedPreferences("app_locale", 0).edit().putString("locale_tag", tag).commit()
            app.onCreate()
            val controller = Robolectric.buildActivity(MainActivity::class.java).create()
            return controller.get().resources.configuration.locales[0].language.also { controller.destroy() }
        }
        try {
            assertEquals(system.language, languageWith("__UNSET__"))
            assertEquals("de", languageWith("de"))
            assertEquals("de", Locale.getDefault().language)
        } finally {
            Locale.setDefault(system)
        }
    }

    @Test
    fun resumeRefreshesTheActiveProfile() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.getSharedPreferences("profiles", 0).edit().putString("active_profile_id", "kids").commit()
        controller.pause().resume()
        assertEquals("kids", controller.get().profileRepository.activeProfileId.value)
    }

    @Test
    fun imageLoaderDecodesAnimatedImagesAndSvg() {
        val decoders = app.newImageLoader(app).components.decoderFactories.map { it::class }
        assertTrue(decoders.toString(), AnimatedImageDecoder.Factory::class in decoders && SvgDecoder.Factory::class in decoders)
    }
}
