package com.sysalin.app.features.plugins

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Arguments are forwarded unchanged, and the caller suspends while executeNativeFetch runs on
 * Dispatchers.IO.
 */
private suspend fun nativeFetchResponse(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: String,
    followRedirects: Boolean,
): NativeFetchResponse? = withContext(Dispatchers.IO) {
    executeNativeFetch(
        normalizedMethod = method,
        normalizedUrl = url,
        normalizedHeaders = headers,
        normalizedBody = body,
        followRedirects = followRedirects,
    )
}
