/*
 * Defines the serializable progress record and a singleton store for it. The store loads all
 * records once at construction and exposes them as a StateFlow. Each save swaps the matching entry
 * in memory, then writes the whole list back as one JSON string.
 */
package repository

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class WatchProgress(
    val contentId: String,
    val contentType: String,
    val positionMs: Long,
    val durationMs: Long,
)

/** Watch progress, one entry per content, kept in SharedPreferences (JSON) so other processes see it. */
@Singleton
class WatchProgressRepository @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("watch_progress", Context.MODE_PRIVATE)
    /**
     * Read once at construction. A stored value that does not decode as a list makes construction
     * throw.
     */
    private val _progress = MutableStateFlow(
        prefs.getString("entries", null)?.let { Json.decodeFromString<List<WatchProgress>>(it) } ?: emptyList()
    )
    val progress: StateFlow<List<WatchProgress>> = _progress.asStateFlow()

    /** Replaces the entry of the same content. */
    fun save(entry: WatchProgress) {
        // updateAndGet reruns the lambda if another save wins the race, and the saved entry goes
        // to the end. Example: saving 603/movie onto [603/movie, 1399/tv] gives [1399/tv,
        // 603/movie].
        val entries = _progress.updateAndGet { list ->
            list.filterNot { it.contentId == entry.contentId && it.contentType == entry.contentType } + entry
        }
        prefs.edit().putString("entries", Json.encodeToString(entries)).apply()
    }
}
