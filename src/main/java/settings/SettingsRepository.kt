/*
 * An injectable class with no members, which Hilt builds without dependencies.
 */
package settings

import javax.inject.Inject

class SettingsRepository @Inject constructor()
