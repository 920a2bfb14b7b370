package ch.inss.aimobile.data.repository

import android.content.Context

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import ch.inss.aimobile.data.model.ConnectionProfile
import ch.inss.aimobile.data.preferences.profileDataStore
import ch.inss.aimobile.data.preferences.SecureStorage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists connection profiles to DataStore (non-secret fields)
 * and SecureStorage (authentication tokens and passwords).
 */
class ProfileRepository(private val context: Context, private val secureStorage: SecureStorage) {

    companion object {
        /**
         * These key names are persisted, so renaming them loses existing saved data.
         */
        private val PROFILES_KEY = stringPreferencesKey("saved_profiles")
        private val LAST_PROFILE_KEY = stringPreferencesKey("last_profile_id")
    }

    /**
     * Retrieve all saved connection profiles.
     */
    val profiles: Flow<List<ConnectionProfile>> =
        context.profileDataStore.data.map { prefs ->
            val json = prefs[PROFILES_KEY] ?: "[]"
            // Every emission of this DataStore reparses the list and reads each token, including
            // emissions caused only by LAST_PROFILE_KEY.
            parseProfiles(json).map { profile ->
                val secureToken = secureStorage.getToken(profile.id)
                // The token in SecureStorage wins; the DataStore copy is used only when
                // SecureStorage has none for this id.
                if (secureToken.isNotEmpty()) profile.copy(token = secureToken) else profile
            }
        }

    /**
     * True when stored credentials could not be decrypted.
     * Stays true until [acknowledgeDecryptionFailure] is called.
     */
    val decryptionFailureDetected: StateFlow<Boolean> = secureStorage.decryptionFailureDetected

    val lastProfileId: Flow<String?> =
        context.profileDataStore.data.map { prefs -> prefs[LAST_PROFILE_KEY] }

    /** Call once the UI has shown the "credentials cleared" notice. */
    fun acknowledgeDecryptionFailure() = secureStorage.acknowledgeDecryptionFailure()

    /** True when a stored password exists for this profile. */
    fun hasProfilePassword(profileId: String): Boolean =
        secureStorage.getProfilePassword(profileId).isNotEmpty()

    /**
     * Save or update a connection profile.
     * Token is stored encrypted via SecureStorage; other fields go to DataStore.
     */
    suspend fun saveProfile(profile: ConnectionProfile) {
        // Store token securely
        if (profile.token.isNotEmpty()) {
            // A blank token leaves any token already in SecureStorage in place, so saving with an
            // empty token does not clear it.
            secureStorage.saveToken(profile.id, profile.token)
        }

        context.profileDataStore.edit { prefs ->
            val existing = parseProfiles(prefs[PROFILES_KEY] ?: "[]").toMutableList()
            // Removing and then appending moves an updated profile to the end, so list order
            // follows the most recent save.
            existing.removeAll { it.id == profile.id }
            // The token is blanked here so that it lives only in SecureStorage.
            existing.add(profile.copy(token = "")) // Remove token from DataStore copy
            prefs[PROFILES_KEY] = serializeProfiles(existing)
        }
    }

    /**
     * Save a credential profile: password in SecureStorage, profile metadata in DataStore.
     */
    suspend fun saveCredentialProfile(profile: ConnectionProfile, password: String) {
        // The password is written before the metadata, so a failure in saveProfile can leave a
        // stored password with no listed profile.
        secureStorage.saveProfilePassword(profile.id, password)
        saveProfile(profile)
    }

    /** Retrieve a stored credential password. */
    fun getProfilePassword(profileId: String): String = secureStorage.getProfilePassword(profileId)

    /**
     * Replace only the stored password for [profileId].
     *
     * The profile's token and all non-password fields are left unchanged.
     */
    fun updateProfilePassword(profileId: String, newPassword: String) {
        // Only SecureStorage changes here; DataStore is not written, so the profiles flow does not
        // emit.
        secureStorage.saveProfilePassword(profileId, newPassword)
    }

    /** Wipe the stored password for a credential profile. */
    fun forgetProfilePassword(profileId: String) = secureStorage.clearProfilePassword(profileId)

    /**
     * Write [frontendUrl] for [profileId] back to DataStore without touching other fields.
     *
     * No-op if [profileId] is not found.
     * No-op if [frontendUrl] is already equal to the stored value.
     */
    suspend fun updateFrontendUrl(profileId: String, frontendUrl: String) {
        context.profileDataStore.edit { prefs ->
            val existing = parseProfiles(prefs[PROFILES_KEY] ?: "[]").toMutableList()
            val idx = existing.indexOfFirst { it.id == profileId }
            // Returning early from the edit block writes nothing to the profile list.
            if (idx < 0) return@edit
            if (existing[idx].frontendUrl == frontendUrl) return@edit
            existing[idx] = existing[idx].copy(frontendUrl = frontendUrl)
            prefs[PROFILES_KEY] = serializeProfiles(existing)
        }
    }

    /**
     * Delete a profile by ID.
     */
    suspend fun deleteProfile(profileId: String) {
        // Secrets are cleared before the metadata edit, so an interrupted delete leaves a listed
        // profile with no credentials.
        secureStorage.clearToken(profileId)
        secureStorage.clearProfilePassword(profileId)
        context.profileDataStore.edit { prefs ->
            val existing = parseProfiles(prefs[PROFILES_KEY] ?: "[]").toMutableList()
            existing.removeAll { it.id == profileId }
            prefs[PROFILES_KEY] = serializeProfiles(existing)
        }
    }

    /**
     * Save the ID of the last successfully connected profile.
     */
    suspend fun setLastProfileId(profileId: String) {
        // The id is not checked against saved profiles, and deleteProfile leaves this key in
        // place.
        context.profileDataStore.edit { prefs ->
            prefs[LAST_PROFILE_KEY] = profileId
        }
    }

    // ── Serialization helpers ────────────────────────────────────────────────

    private fun parseProfiles(json: String): List<ConnectionProfile> {
        // Any parse failure, even in a single entry, yields an empty list rather than the entries
        // that did parse.
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                ConnectionProfile(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    host = obj.getString("host"),
                    port = obj.getInt("port"),
                    token = obj.optString("token", ""),
                    capabilities = obj.optJSONArray("capabilities")?.let { caps ->
                        (0 until caps.length()).map { caps.getString(it) }
                    } ?: emptyList(),
                    method = obj.optString("method", "tcp"),
                    lastUsed = obj.optLong("lastUsed", 0),
                    email = if (obj.has("email")) obj.getString("email") else null,
                    authMethod = obj.optString("authMethod", "token"),
                    tls = obj.optBoolean("tls", false),
                    frontendUrl = if (obj.has("frontendUrl")) obj.getString("frontendUrl") else null
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun serializeProfiles(profiles: List<ConnectionProfile>): String {
        val array = JSONArray()
        profiles.forEach { profile ->
            val obj = JSONObject().apply {
                put("id", profile.id)
                put("name", profile.name)
                put("host", profile.host)
                put("port", profile.port)
                put("token", profile.token) // Note: token is cleared by saveProfile before saving
                put("capabilities", JSONArray(profile.capabilities))
                put("method", profile.method)
                put("lastUsed", profile.lastUsed)
                // Absent keys parse back to null, so omitting nulls keeps them null after a round
                // trip.
                if (profile.email != null) put("email", profile.email)
                put("authMethod", profile.authMethod)
                put("tls", profile.tls)
                if (profile.frontendUrl != null) put("frontendUrl", profile.frontendUrl)
            }
            array.put(obj)
        }
        return array.toString()
    }
}
