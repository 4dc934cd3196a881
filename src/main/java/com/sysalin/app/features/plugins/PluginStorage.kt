/*
 * Maps scraper ids to their settings in a thread-safe map, and an unknown id reads as an empty
 * map.
 */
package com.sysalin.app.features.plugins

import java.util.concurrent.ConcurrentHashMap

/**
 * The settings of each scraper, by scraper id. Kept in memory: the screens that edit scrapers and
 * their settings are not in this version.
 */
object PluginStorage {
    val scraperSettings = ConcurrentHashMap<String, Map<String, Any>>()

    fun getScraperSettings(id: String): Map<String, Any> = scraperSettings[id] ?: emptyMap()
}
