/*
 * Has one function that returns the same fixed key string every time.
 */
package com.sysalin.app.features.plugins

/** TMDB settings handed to the plugins in their config; this version sets no API key. */
object TmdbService {
    fun effectiveApiKey(): String = ""
}
