/*
 * Application entry point that configures Coil's singleton image loader. On leanback devices it
 * also schedules a persisted periodic TV-channel refresh job and starts an initial sync and change
 * observation. It then loads the saved language tag into LocaleState, which
 * MainActivity.attachBaseContext reads.
 */
package com.sysalin.tv

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.bitmapFactoryMaxParallelism
import coil3.disk.DiskCache
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.allowHardware
import coil3.request.allowRgb565
import coil3.request.crossfade
import coil3.size.Precision
import coil3.svg.SvgDecoder
import com.sysalin.tv.core.sync.androidtv.TvChannelRefreshJobService
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.launch
import locale.LocaleState
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath
import sync.AndroidTvChannelSyncService

@HiltAndroidApp(Application::class)
open class SysalinApplication : Hilt_SysalinApplication(), SingletonImageLoader.Factory {
    @Inject
    lateinit var androidTvChannelSyncService: AndroidTvChannelSyncService

    /**
     * Coil calls this through SingletonImageLoader.Factory when the singleton loader is first
     * needed.
     */
    override fun newImageLoader(context: PlatformContext): ImageLoader {
        return ImageLoader.Builder(this).apply {
            components {
                // API 28 and above decode animations with the platform-backed
                // AnimatedImageDecoder; older devices fall back to GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(AnimatedImageDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
                add(SvgDecoder.Factory())
                add(OkHttpNetworkFetcherFactory(callFactory = { OkHttpClient() }))
            }
            memoryCache {
                // With 0.25, an app that has 256 MB of available memory gets an in-memory cache of
                // up to 64 MB.
                MemoryCache.Builder()
                    .maxSizePercent(context, 0.25)
                    .strongReferencesEnabled(true)
                    .build()
            }
            diskCache {
                // Lives under cacheDir, so the system may clear it under storage pressure.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache").toOkioPath())
                    .build()
            }
            crossfade(false)
            // Images are decoded at exactly the requested size, and hardware and RGB565 bitmaps
            // lower memory use. At most two bitmap decodes run at once.
            precision(Precision.EXACT)
            allowHardware(true)
            allowRgb565(true)
            bitmapFactoryMaxParallelism(2)
        }.build()
    }

    override fun onCreate() {
        super.onCreate()
        // On non-leanback devices all channel scheduling and syncing is skipped.
        if (!androidTvChannelSyncService.deviceInfo.isLeanback()) {
            Log.d("TvChannelSync", "Non-leanback device; channel sync skipped")
        } else {
            val context = androidTvChannelSyncService.context
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Schedule the periodic channel refresh only if it is not pending yet.
            if (scheduler.allPendingJobs.none { it.id == 10010 }) {
                // 900000 ms is 15 minutes. setPersisted keeps the job across reboots, and any
                // network type satisfies the constraint.
                scheduler.schedule(
                    JobInfo.Builder(10010, ComponentName(context, TvChannelRefreshJobService::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(900000L)
                        .setPersisted(true)
                        .build()
                )
                Log.d("TvChannelSync", "Scheduled periodic TV channel refresh every 15min")
            }
            // Both coroutines run in the service's scope, independent of any activity.
            androidTvChannelSyncService.scope.launch { androidTvChannelSyncService.syncChannels() }
            androidTvChannelSyncService.scope.launch { androidTvChannelSyncService.observeChanges() }
        }
        // Load the persisted app language before any Activity is created.
        val prefs = getSharedPreferences("app_locale", MODE_PRIVATE)
        // A missing key becomes "", which attachBaseContext treats as no language override.
        LocaleState.languageTag = prefs.getString("locale_tag", null) ?: ""
    }
}
