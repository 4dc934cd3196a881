/*
 * Creates the app's preview channel once and keeps its id in the "tv_channel" preferences. Each
 * sync clears the channel's programs, then inserts one program per watch-progress entry. A mutex
 * runs whole syncs one at a time, so a job and a progress change cannot interleave their deletes
 * and inserts.
 */
package sync

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.tv.TvContract
import com.sysalin.tv.MainActivity
import com.sysalin.tv.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import repository.WatchProgressRepository

/**
 * Reports whether the device declares the leanback feature.
 */
class DeviceInfo @Inject constructor(@ApplicationContext private val context: Context) {
    fun isLeanback(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

/** Keeps the app's preview channel on the Android TV home screen: one program per watch-progress entry. */
@Singleton
class AndroidTvChannelSyncService @Inject constructor(
    @ApplicationContext val context: Context,
    val deviceInfo: DeviceInfo,
    private val watchProgressRepository: WatchProgressRepository,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Callers launch their syncs
     * and observers here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var isAppStarted = false
    private val mutex = Mutex()

    suspend fun syncChannels() = mutex.withLock {
        val resolver = context.contentResolver
        val prefs = context.getSharedPreferences("tv_channel", Context.MODE_PRIVATE)
        // -1 means no channel has been created yet. Once stored, the id is reused on every later
        // sync.
        var channelId = prefs.getLong("channel_id", -1L)
        if (channelId == -1L) {
            val channel = ContentValues().apply {
                put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
                put(TvContract.Channels.COLUMN_DISPLAY_NAME, context.getString(R.string.app_name))
            }
            // A null insert result ends this sync with no id stored, so the next sync tries to
            // create the channel again.
            channelId = ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, channel) ?: return@withLock)
            prefs.edit().putLong("channel_id", channelId).apply()
        }
        // Clearing first keeps repeated syncs from piling up programs. Two syncs of two entries
        // make four inserts but leave only two programs.
        resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null)
        for (entry in watchProgressRepository.progress.value) {
            val intent = Intent(context, MainActivity::class.java)
                .putExtra("contentId", entry.contentId)
                .putExtra("contentType", entry.contentType)
            val program = ContentValues().apply {
                put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
                put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_MOVIE)
                put(TvContract.PreviewPrograms.COLUMN_TITLE, entry.contentId)
                put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, entry.positionMs.toInt())
                put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, entry.durationMs.toInt())
                // The intent reopens MainActivity with the contentId and contentType extras that
                // start a stream search.
                put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME))
            }
            resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program)
        }
    }

    /** Syncs again on each change of the watch progress. */
    suspend fun observeChanges() {
        // drop(1) skips the value a StateFlow replays on collection, so only later saves trigger a
        // sync. The call suspends until its coroutine is cancelled.
        watchProgressRepository.progress.drop(1).collect { syncChannels() }
    }
}
