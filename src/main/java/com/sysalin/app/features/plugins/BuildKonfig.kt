/*
 * Holds one compile-time constant that is read as the plugins' proxy setting.
 */
package com.sysalin.app.features.plugins

/** Build settings. An empty PROXY_URL means the plugins' requests go out directly, with no proxy. */
object BuildKonfig {
    const val PROXY_URL: String = ""
}
