/*
 * Gives an injectable singleton whose initialize and refreshSession return at once without doing
 * anything.
 */
package auth

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Plain stand-in for the sign-in service, which this version does not include: the user stays
 * signed out.
 */
@Singleton
class AuthManager @Inject constructor() {
    suspend fun initialize() {}

    suspend fun refreshSession() {}
}
