/*
 * Exposes the active profile id as a StateFlow, which is null until refreshActiveProfile reads it
 * from the "profiles" SharedPreferences. Collectors see every new value, and a missing key sets
 * the value back to null.
 */
package profile

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class ProfileRepository @Inject constructor(@ApplicationContext private val context: Context) {
    private val _activeProfileId = MutableStateFlow<String?>(null)
    val activeProfileId: StateFlow<String?> = _activeProfileId.asStateFlow()

    suspend fun refreshActiveProfile() {
        _activeProfileId.value = context.getSharedPreferences("profiles", Context.MODE_PRIVATE)
            .getString("active_profile_id", null)
    }
}
