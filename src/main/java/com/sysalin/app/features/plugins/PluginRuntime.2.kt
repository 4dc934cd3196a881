package com.sysalin.app.features.plugins

private const val FETCH_TRUNCATION_SUFFIX = "\n...[truncated]"
/**
 * Character limits: 256 * 1024 = 262,144; header values 8,192.
 */
private const val MAX_FETCH_BODY_CHARS = 256 * 1024
private const val MAX_FETCH_HEADER_VALUE_CHARS = 8 * 1024
private const val PLUGIN_TIMEOUT_MS = 60_000L
