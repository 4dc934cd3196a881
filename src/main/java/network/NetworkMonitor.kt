/*
 * An injectable class with no members, which Hilt builds without dependencies.
 */
package network

import javax.inject.Inject

class NetworkMonitor @Inject constructor()
