/*
 * Defines the scraper record and a process-wide StateFlow of scrapers, which stays empty until
 * something assigns a list.
 */
package com.sysalin.app.features.plugins

import kotlinx.coroutines.flow.MutableStateFlow

/** A JavaScript scraper plugin. */
data class Scraper(
    val id: String,
    val name: String,
    val code: String,
    val enabled: Boolean = true,
)

object PluginManager {
    val scrapers = MutableStateFlow<List<Scraper>>(emptyList())
}
