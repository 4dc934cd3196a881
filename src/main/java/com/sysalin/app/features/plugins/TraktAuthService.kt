/*
 * Returns a nullable push token, and the function shown always returns null.
 */
package com.sysalin.app.features.plugins

/**
 * Plain stand-in for the push-message service, which this version does not include: there is no
 * push token.
 */
object TraktAuthService {
    fun getFcmToken(): String? = null
}
