package com.sysalin.app.features.plugins

import kotlinx.serialization.Serializable

/** One stream a scraper plugin found. */
@Serializable
data class ScraperStream(
    val url: String,
    val name: String? = null,
    val title: String? = null,
    val quality: String? = null,
)
