/*
 * Runs the Android TV channel refresh as a scheduled job. Each start launches syncChannels in the
 * sync service's own coroutine scope, then reports the job finished without asking for a
 * reschedule.
 */
package com.sysalin.tv.core.sync.androidtv

import android.app.job.JobParameters
import android.app.job.JobService
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import sync.AndroidTvChannelSyncService

/** The periodic job (10010) that SysalinApplication schedules: refreshes the Android TV channel. */
@AndroidEntryPoint(JobService::class)
class TvChannelRefreshJobService : Hilt_TvChannelRefreshJobService() {
    @Inject lateinit var androidTvChannelSyncService: AndroidTvChannelSyncService

    override fun onStartJob(params: JobParameters?): Boolean {
        androidTvChannelSyncService.scope.launch {
            androidTvChannelSyncService.syncChannels()
            jobFinished(params, false)
        }
        // Returning true tells the system the work goes on after this method returns.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true
}
