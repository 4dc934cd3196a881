/*
 * Starts MainActivity under Robolectric and checks application-wide behaviour. It covers the
 * screen shown with no content extras, the stored locale tag, the profile refresh on resume, and
 * the decoders the image loader registers.
 */
package com.sysalin.tv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import coil3.gif.AnimatedImageDecoder
import coil3.svg.SvgDecoder
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as SysalinApplication

    @Test
    fun startShowsTheAppName() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // There are no contentId or contentType extras, so the only text on screen is the app
            // name.
            assertEquals(listOf("Sysalin"), compose.screenTexts())
        }
    }

    @Test
    fun storedLanguageTagSetsTheActivityLocale() {
        val system = Locale.getDefault()
        fun languageWith(tag: String): String {
            // commit writes synchronously, so the onCreate that follows reads the new tag.
            app.getSharedPreferences("app_locale", 0).edit().putString("locale_tag", tag).commit()
            app.onCreate()
            return Robolectric.buildActivity(MainActivity::class.java).create().use {
                it.get().resources.configuration.locales[0].language
            }
        }
        try {
            // "__UNSET__" leaves the system language in place, while "de" changes both the
            // activity's configuration and the JVM default.
            assertEquals(system.language, languageWith("__UNSET__"))
            assertEquals("de", languageWith("de"))
            assertEquals("de", Locale.getDefault().language)
        } finally {
            // Locale.setDefault is JVM-wide, so the previous default is restored even when an
            // assertion fails.
            Locale.setDefault(system)
        }
    }

    @Test
    fun resumeRefreshesTheActiveProfile() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            app.getSharedPreferences("profiles", 0).edit().putString("active_profile_id", "kids").commit()
            // The profile id is written after setup, so only the resume can have loaded it.
            controller.pause().resume()
            assertEquals("kids", controller.get().profileRepository.activeProfileId.value)
        }
    }

    @Test
    fun imageLoaderDecodesAnimatedImagesAndSvg() {
        val decoders = app.newImageLoader(app).components.decoderFactories.map { it::class }
        assertTrue(decoders.toString(), AnimatedImageDecoder.Factory::class in decoders && SvgDecoder.Factory::class in decoders)
    }
}
