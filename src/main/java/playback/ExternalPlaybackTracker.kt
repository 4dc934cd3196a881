/*
 * Hands a stream to whichever app handles video and records how far the user got. play marks a
 * session as pending and launches through resultLauncher, which must be assigned first or nothing
 * opens. onResult turns the player's reply into a WatchProgress for that session and always clears
 * the session. resume stores the elapsed time for a session that is still pending.
 */
package playback

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import javax.inject.Inject
import javax.inject.Singleton
import repository.WatchProgress
import repository.WatchProgressRepository

/** Plays streams in another app and keeps the watch progress that it reports back. */
@Singleton
class ExternalPlaybackTracker @Inject constructor(private val watchProgressRepository: WatchProgressRepository) {
    data class Session(
        val contentId: String,
        val contentType: String,
        val url: String,
        val startedAtMs: Long = System.currentTimeMillis(),
    )

    /**
     * Null until assigned. While it is null, play still sets the pending session but starts
     * nothing.
     */
    var resultLauncher: ActivityResultLauncher<Intent>? = null
    var pendingSession: Session? = null
        private set

    fun play(session: Session) {
        pendingSession = session
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(session.url), "video/*")
            .putExtra("return_result", true)
        resultLauncher?.launch(intent)
    }

    /** The player's result: MX Player-style `position`/`duration`, or VLC's `extra_position`/`extra_duration`. */
    fun onResult(resultCode: Int, data: Intent?) {
        val session = pendingSession ?: return
        val extras = data?.extras
        // Either key spelling is accepted, and as? Number takes Int or Long. A missing or
        // non-numeric position saves nothing.
        val position = (extras?.get("position") ?: extras?.get("extra_position")) as? Number
        val duration = (extras?.get("duration") ?: extras?.get("extra_duration")) as? Number
        if (position != null) {
            // A missing duration is stored as 0, so a reply with position 1200 alone saves 1200 of
            // 0.
            watchProgressRepository.save(
                WatchProgress(session.contentId, session.contentType, position.toLong(), duration?.toLong() ?: 0L)
            )
        }
        pendingSession = null
    }

    /** The app is back in front while [session] is pending: the time since the launch is the progress known so far. */
    fun resume(session: Session) {
        val elapsedMs = System.currentTimeMillis() - session.startedAtMs
        watchProgressRepository.save(WatchProgress(session.contentId, session.contentType, elapsedMs, 0L))
    }
}
