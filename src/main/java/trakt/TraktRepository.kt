/*
 * An injectable class with no members, which Hilt builds without dependencies.
 */
package trakt

import javax.inject.Inject

class TraktRepository @Inject constructor()
