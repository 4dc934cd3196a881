/*
 * Draws the root screen in Compose. Without both ids it shows the app name; otherwise it runs
 * every scraper once per id pair and lists what they return. Each stream becomes a button that
 * hands a playback session to the singleton ExternalPlaybackTracker. The tracker is reached
 * through a Hilt entry point because composables get no constructor injection.
 */
package com.sysalin.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.sysalin.app.features.plugins.PluginRuntime
import com.sysalin.app.features.plugins.ScraperStream
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import playback.ExternalPlaybackTracker

/**
 * Lets code that Hilt does not construct, such as a composable, fetch the tracker from the
 * singleton component.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SysalinAppEntryPoint {
    fun externalPlaybackTracker(): ExternalPlaybackTracker
}

/** The root screen: the streams the scrapers find for the content, or the app's name without one. */
@Composable
fun SysalinApp(contentId: String?, contentType: String?) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            if (contentId == null || contentType == null) {
                Text(stringResource(R.string.app_name))
            } else {
                StreamList(contentId, contentType)
            }
        }
    }
}

@Composable
private fun StreamList(contentId: String, contentType: String) {
    val context = LocalContext.current
    // remember keeps the entry-point lookup from repeating on every recomposition.
    val tracker = remember {
        EntryPointAccessors.fromApplication(context, SysalinAppEntryPoint::class.java).externalPlaybackTracker()
    }
    // Starts at null and restarts the search whenever contentId or contentType changes. The null
    // value is what selects the searching text below.
    val streams = produceState<List<ScraperStream>?>(null, contentId, contentType) {
        value = PluginRuntime.executeAllScrapers(contentId, contentType)
    }.value
    Column(Modifier.verticalScroll(rememberScrollState())) {
        when {
            streams == null -> Text(stringResource(R.string.searching_streams))
            streams.isEmpty() -> Text(stringResource(R.string.no_streams))
            else -> streams.forEach { stream ->
                Button(onClick = { tracker.play(ExternalPlaybackTracker.Session(contentId, contentType, stream.url)) }) {
                    // The label falls back from title to name to URL, so a stream with only url
                    // and name "Server 1" shows "Server 1".
                    Text(stream.title ?: stream.name ?: stream.url)
                }
            }
        }
    }
}
