/*
 * Hosts the app's Compose UI and ties injected services to the activity lifecycle. Before anything
 * else, attachBaseContext applies the language tag that the application stored in LocaleState.
 * onCreate then shows the splash screen, starts auth initialisation, and renders SysalinApp with
 * the optional deep-link extras. onStart and onStop flip the channel sync service's isAppStarted
 * flag, so channels sync once each time the app leaves the foreground. onResume and onPause gate
 * jank tracking and refresh the active profile, and results from an external player are routed to
 * ExternalPlaybackTracker.
 */
package com.sysalin.tv

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.metrics.performance.JankStats
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import auth.AuthManager
import com.sysalin.tv.data.local.AuthSessionDataStore
import com.sysalin.tv.data.local.LayoutDataStoreHelper
import com.sysalin.tv.data.local.LayoutPreferenceDataStore
import com.sysalin.tv.data.local.PreferencesDataStore
import com.sysalin.tv.data.local.ThemeDataStore
import com.sysalin.tv.data.remote.supabase.AvatarRepository
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.launch
import locale.LocaleState
import network.NetworkMonitor
import playback.ExternalPlaybackTracker
import playback.PlaybackSettingsHelper
import profile.ProfileRepository
import repository.AddonRepository
import repository.LibraryRepository
import repository.WatchProgressRepository
import settings.SettingsRepository
import sync.AndroidTvChannelSyncService
import trakt.TraktRepository

/**
 * Hilt injects the fields below during super.onCreate, so they must not be touched before that
 * call; attachBaseContext relies only on the static LocaleState for this reason.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var profileRepository: ProfileRepository
    @Inject lateinit var addonRepository: AddonRepository
    @Inject lateinit var layoutPreferenceDataStore: LayoutPreferenceDataStore
    @Inject lateinit var layoutDataStoreHelper: LayoutDataStoreHelper
    @Inject lateinit var androidTvChannelSyncService: AndroidTvChannelSyncService
    @Inject lateinit var watchProgressRepository: WatchProgressRepository
    @Inject lateinit var libraryRepository: LibraryRepository
    @Inject lateinit var networkMonitor: NetworkMonitor
    @Inject lateinit var authManager: AuthManager
    @Inject lateinit var preferencesDataStore: PreferencesDataStore
    @Inject lateinit var sessionDataStore: AuthSessionDataStore
    @Inject lateinit var avatarRepository: AvatarRepository
    @Inject lateinit var traktRepository: TraktRepository
    @Inject lateinit var themeDataStore: ThemeDataStore
    @Inject lateinit var playbackHelper: PlaybackSettingsHelper
    @Inject lateinit var externalPlaybackTracker: ExternalPlaybackTracker
    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * which the result API requires; the tracker receives the raw result code and data Intent.
     */
    private val externalPlayerLauncher =
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
            externalPlaybackTracker.onResult(result.resultCode, result.data)
        }
    /**
     * Stays null until onCreate creates it, hence the safe calls in onResume and onPause.
     */
    private var jankStats: JankStats? = null
    private var isReady = false

    override fun attachBaseContext(newBase: Context) {
        // The "__UNSET__" marker is treated like a missing tag, and a null or empty tag leaves the
        // base context untouched.
        val storedTag = LocaleState.languageTag.takeUnless { it == "__UNSET__" }
        if (storedTag.isNullOrEmpty()) {
            super.attachBaseContext(newBase)
            return
        }
        // Also sets the process-wide default, so default-locale formatting elsewhere follows the
        // chosen language; for example, "pt-BR" yields Portuguese (Brazil).
        val locale = Locale.forLanguageTag(storedTag).also { Locale.setDefault(it) }
        // The configuration is copied so newBase's own configuration is not mutated.
        val config = Configuration(newBase.resources.configuration).apply { setLocale(locale) }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the splash screen to attach to this activity.
        installSplashScreen()

        super.onCreate(savedInstanceState)

        isReady = true

        // The window then draws no background of its own behind the Compose content.
        window?.setBackgroundDrawable(null)
        externalPlaybackTracker.resultLauncher = externalPlayerLauncher

        // Runs in lifecycleScope, so onCreate is not blocked and the work is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch { authManager.initialize() }

        // Posted, so it runs only after onCreate returns and the decor view handles its queued
        // message.
        window?.decorView?.post { reportFullyDrawn() }

        // Either extra may be null and is passed to SysalinApp unchanged.
        val contentId = intent?.getStringExtra("contentId")
        val contentType = intent?.getStringExtra("contentType")

        val composeContent: @Composable () -> Unit = {
            SysalinApp(contentId, contentType)
        }

        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val contentFrame = window.decorView.findViewById<ViewGroup>(android.R.id.content)
        // If the content frame's first child is already a ComposeView, only its content is
        // replaced; otherwise a new one is built and installed.
        var composeView: ComposeView? = contentFrame.getChildAt(0) as? ComposeView

        if (composeView != null) {
            with(composeView) {
                // A null parent makes this a root composition rather than a child of another one.
                setParentCompositionContext(null)
                setContent(composeContent)
            }
        } else {
            composeView = ComposeView(this).apply {
                setParentCompositionContext(null)
                setContent(composeContent)

                val decor = window.decorView
                // The owners are set on the decor view before setContentView so the ComposeView
                // can find a lifecycle, ViewModel store and saved-state registry when it attaches;
                // any owner already present is kept.
                if (decor.findViewTreeLifecycleOwner() == null) {
                    decor.setViewTreeLifecycleOwner(this@MainActivity)
                }
                if (decor.findViewTreeViewModelStoreOwner() == null) {
                    decor.setViewTreeViewModelStoreOwner(this@MainActivity)
                }
                if (decor.findViewTreeSavedStateRegistryOwner() == null) {
                    decor.setViewTreeSavedStateRegistryOwner(this@MainActivity)
                }
            }

            setContentView(composeView, params)
        }

        // The listener is empty, so frames are tracked but no per-frame data is handled here.
        jankStats = JankStats.createAndTrack(window) {
        }
    }

    override fun onResume() {
        super.onResume()
        jankStats?.isTrackingEnabled = true
        // Runs on every resume, including returns from other apps.
        lifecycleScope.launch { profileRepository.refreshActiveProfile() }
    }

    override fun onPause() {
        super.onPause()
        jankStats?.isTrackingEnabled = false
    }

    override fun onStop() {
        super.onStop()
        // The flag is read and then cleared, so a second onStop without an intervening onStart
        // does not sync again. The sync uses the service's own scope, so it is not cancelled along
        // with this activity's lifecycleScope.
        val wasAppStarted = androidTvChannelSyncService.isAppStarted
        androidTvChannelSyncService.isAppStarted = false
        // Sync the TV channels once when the app leaves the foreground.
        if (wasAppStarted) {
            androidTvChannelSyncService.scope.launch { androidTvChannelSyncService.syncChannels() }
        }
    }

    override fun onStart() {
        // A session left pending, such as one handed to an external player, is resumed before
        // super.onStart.
        externalPlaybackTracker.pendingSession?.let { externalPlaybackTracker.resume(it) }
        super.onStart()
        lifecycleScope.launch { authManager.refreshSession() }
        // Arms the one-shot sync that the next onStop performs.
        androidTvChannelSyncService.isAppStarted = true
    }
}
