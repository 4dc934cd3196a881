/*
 * An injectable class with no members, which Hilt builds without dependencies.
 */
package com.sysalin.tv.data.local

import javax.inject.Inject

class LayoutPreferenceDataStore @Inject constructor()
