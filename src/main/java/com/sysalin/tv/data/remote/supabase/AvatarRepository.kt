/*
 * An injectable class with no members, which Hilt builds without dependencies.
 */
package com.sysalin.tv.data.remote.supabase

import javax.inject.Inject

class AvatarRepository @Inject constructor()
