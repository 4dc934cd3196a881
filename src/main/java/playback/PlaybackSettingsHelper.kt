/*
 * An injectable class with no members, which Hilt builds without dependencies.
 */
package playback

import javax.inject.Inject

class PlaybackSettingsHelper @Inject constructor()
