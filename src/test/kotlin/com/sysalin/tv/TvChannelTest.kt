/*
 * Checks the Android TV channel work against Robolectric's shadow content resolver and job
 * scheduler. It covers job scheduling on leanback devices, the channel and programs a sync
 * inserts, one sync on stop per foreground period, and the refresh job. The sync service is an
 * application-wide singleton, so the tests reach it through the application.
 */
package com.sysalin.tv

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.media.tv.TvContract
import androidx.test.platform.app.InstrumentationRegistry
import com.sysalin.tv.core.sync.androidtv.TvChannelRefreshJobService
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import repository.WatchProgress

@RunWith(RobolectricTestRunner::class)
class TvChannelTest {
    private val app = RuntimeEnvironment.getApplication() as SysalinApplication
    private val sync = app.androidTvChannelSyncService
    private val resolver = shadowOf(app.contentResolver)

    /**
     * Returns the content values of every recorded insert to the given URI, in insert order.
     */
    private fun inserted(uri: android.net.Uri) = resolver.insertStatements.filter { it.uri == uri }.map { it.contentValues }

    /**
     * Waits for every coroutine currently in the sync service's scope, so syncs launched by the
     * app or the activity finish before the asserts.
     */
    private fun awaitSyncs() = runBlocking { sync.scope.coroutineContext.job.children.toList().joinAll() }

    @Test
    fun leanbackStartSchedulesTheRefreshJobOnce() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        assertTrue(scheduler.allPendingJobs.isEmpty()) // this test's own start: no leanback feature
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        app.onCreate()
        // A second onCreate still leaves only one pending job.
        app.onCreate()
        val job = scheduler.allPendingJobs.single()
        assertEquals(10010, job.id)
        assertEquals(TvChannelRefreshJobService::class.java.name, job.service.className)
        // 900,000 ms is a 15-minute period.
        assertEquals(900_000L, job.intervalMillis)
        assertTrue(job.isPersisted)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        // Cancels what the onCreate calls left running in the sync scope, so it does not outlive
        // the test.
        sync.scope.coroutineContext.job.cancelChildren()
    }

    @Test
    fun syncPutsOneProgramPerProgressEntryInTheChannel() {
        // The activity only serves to reach the injected repository, which is the same singleton
        // the sync service reads.
        val progress = Robolectric.buildActivity(MainActivity::class.java).create().use { it.get().watchProgressRepository }
        progress.save(WatchProgress("603", "movie", 1_000, 8_000))
        progress.save(WatchProgress("1399", "tv", 2_000, 3_000))
        runBlocking { sync.syncChannels() }
        val channels = inserted(TvContract.Channels.CONTENT_URI)
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channels.single().getAsString(TvContract.Channels.COLUMN_TYPE))
        val intents = inserted(TvContract.PreviewPrograms.CONTENT_URI).map {
            Intent.parseUri(it.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME)
        }
        // There is one program per entry, in saved order, and each opens MainActivity with that
        // entry's ids.
        assertEquals(listOf("603" to "movie", "1399" to "tv"), intents.map { it.getStringExtra("contentId") to it.getStringExtra("contentType") })
        assertEquals(MainActivity::class.java.name, intents.first().component?.className)

        runBlocking { sync.syncChannels() }
        // The second sync reuses the stored channel id: there is still one channel, and 2 + 2 = 4
        // program inserts.
        assertEquals(1, inserted(TvContract.Channels.CONTENT_URI).size)
        assertEquals(4, inserted(TvContract.PreviewPrograms.CONTENT_URI).size)
        assertEquals(2, resolver.deleteStatements.size) // each sync clears the channel's programs first
    }

    @Test
    fun stopSyncsOncePerForegroundPeriod() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            controller.pause().stop()
            awaitSyncs()
            // Stopping ran one sync, which created the channel.
            assertEquals(1, inserted(TvContract.Channels.CONTENT_URI).size)
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(controller.get()) // onStop again, no onStart between
            awaitSyncs()
            // A single delete shows that the repeated onStop did not sync again.
            assertEquals(1, resolver.deleteStatements.size)
        }
    }

    @Test
    fun refreshJobSyncsTheChannel() {
        val service = Robolectric.setupService(TvChannelRefreshJobService::class.java)
        // Null parameters are enough here. The true result means the work continues in the
        // background, and the service reports it finished once the sync ends.
        assertTrue(service.onStartJob(null))
        awaitSyncs()
        assertEquals(1, inserted(TvContract.Channels.CONTENT_URI).size)
        assertTrue(shadowOf(service).isJobFinished)
    }
}
