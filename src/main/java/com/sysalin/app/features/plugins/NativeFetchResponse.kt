/*
 * Performs an HTTP request through OkHttp for plugin code and packs the reply into
 * NativeFetchResponse. nativeFetchResponse moves the blocking work onto the IO dispatcher and
 * passes its arguments unchanged to executeNativeFetch. That function builds the request, derives
 * a client with the chosen redirect setting from one shared client, and reads the whole body
 * before the response is closed.
 */
package com.sysalin.app.features.plugins

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun nativeFetchResponse(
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

/** What the server answered; header names are lower-case, repeated headers joined with ", ". */
class NativeFetchResponse(
    val status: Int,
    val statusText: String,
    val url: String,
    val body: String,
    val headers: Map<String, String>,
)

private val fetchClient = OkHttpClient()

/** Runs the request over OkHttp; GET and HEAD send no body. Network errors are thrown. */
internal fun executeNativeFetch(
    normalizedMethod: String,
    normalizedUrl: String,
    normalizedHeaders: Map<String, String>,
    normalizedBody: String,
    followRedirects: Boolean,
): NativeFetchResponse {
    /**
     * Only the exact strings "GET" and "HEAD" skip the body. Every other method sends one, even
     * when the body string is empty.
     */
    val requestBody = if (normalizedMethod == "GET" || normalizedMethod == "HEAD") null else normalizedBody.toRequestBody()
    val request = Request.Builder()
        .url(normalizedUrl)
        .method(normalizedMethod, requestBody)
        .headers(normalizedHeaders.toHeaders())
        .build()
    /**
     * newBuilder reuses the shared client's pool and dispatcher, so each call only adds
     * configuration. The SSL flag is set too, so redirects between http and https obey the same
     * switch.
     */
    val client = fetchClient.newBuilder().followRedirects(followRedirects).followSslRedirects(followRedirects).build()
    /**
     * use closes the response once the body has been read into a string. The url is the final one
     * after any followed redirects.
     */
    return client.newCall(request).execute().use { response ->
        NativeFetchResponse(
            status = response.code,
            statusText = response.message,
            url = response.request.url.toString(),
            body = response.body?.string().orEmpty(),
            headers = response.headers.toMultimap().mapValues { it.value.joinToString(", ") },
        )
    }
}
