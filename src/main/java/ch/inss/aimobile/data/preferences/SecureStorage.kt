package ch.inss.aimobile.data.preferences

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every getter goes through safeRead, so a read that throws an Exception resets the whole store
 * and returns a default instead of propagating.
 */
class SecureStorage(private val context: Context) {

    companion object {
        private const val TAG = "SecureStorage"
        private const val PREFS_NAME = "secure_prefs"
        /** Non-encrypted store that earlier versions fell back to; deleted when the fallback runs. */
        private const val PREFS_FALLBACK = "secure_prefs_fallback"
        private const val KEY_PASSWORD = "saved_password"
        /**
         * Keys are prefix plus profileId, e.g. "token_42" for the token and "pwd_42" for that
         * profile's password.
         */
        private const val KEY_TOKEN_PREFIX = "token_"
        // Per-profile password prefix (pwd_ = store the password itself, not the token)
        private const val KEY_PROFILE_PASSWORD_PREFIX = "pwd_"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        /** Email persisted during logout, stored in the same encrypted store. */
        private const val KEY_PENDING_LOGOUT_EMAIL = "pending_logout_email"
    }

    // @Volatile so any thread sees the latest prefs reference after a wipe-and-rebuild.
    @Volatile
    private var prefs: SharedPreferences = buildPrefs(context)

    /**
     * Set to true when SecureStorage detects that it was wiped and recreated after a
     * failed read from the encrypted store.
     */
    private val _decryptionFailureDetected = MutableStateFlow(false)
    val decryptionFailureDetected: StateFlow<Boolean> = _decryptionFailureDetected.asStateFlow()

    /** Call from the UI after the corruption warning has been acknowledged. */
    fun acknowledgeDecryptionFailure() {
        // Only clears the flag; wiped values stay lost.
        _decryptionFailureDetected.value = false
    }

    // ── Global password ──────────────────────────────────────────────────────

    fun savePassword(password: String) = prefs.edit().putString(KEY_PASSWORD, password).apply()
    /**
     * An absent key reads as an empty string, not null.
     */
    fun getPassword(): String = safeRead(KEY_PASSWORD, "") { prefs.getString(KEY_PASSWORD, "") ?: "" }
    fun clearPassword()       = prefs.edit().remove(KEY_PASSWORD).apply()

    // ── Per-profile auth token ────────────────────────────────────────────────

    fun saveToken(profileId: String, token: String) =
        prefs.edit().putString("$KEY_TOKEN_PREFIX$profileId", token).apply()

    fun getToken(profileId: String): String =
        safeRead("$KEY_TOKEN_PREFIX$profileId", "") {
            prefs.getString("$KEY_TOKEN_PREFIX$profileId", "") ?: ""
        }

    fun clearToken(profileId: String) =
        prefs.edit().remove("$KEY_TOKEN_PREFIX$profileId").apply()

    // ── Per-profile login password ────────────────────────────────────────────

    fun saveProfilePassword(profileId: String, password: String) =
        prefs.edit().putString("$KEY_PROFILE_PASSWORD_PREFIX$profileId", password).apply()

    fun getProfilePassword(profileId: String): String =
        safeRead("$KEY_PROFILE_PASSWORD_PREFIX$profileId", "") {
            prefs.getString("$KEY_PROFILE_PASSWORD_PREFIX$profileId", "") ?: ""
        }

    fun clearProfilePassword(profileId: String) =
        prefs.edit().remove("$KEY_PROFILE_PASSWORD_PREFIX$profileId").apply()

    // ── Refresh token ─────────────────────────────────────────────────────────

    fun saveRefreshToken(token: String) =
        prefs.edit().putString(KEY_REFRESH_TOKEN, token).apply()

    /**
     * Unlike the token and password getters, an absent refresh token reads as null.
     */
    fun getRefreshToken(): String? =
        safeRead(KEY_REFRESH_TOKEN, null) { prefs.getString(KEY_REFRESH_TOKEN, null) }

    fun clearRefreshToken() =
        prefs.edit().remove(KEY_REFRESH_TOKEN).apply()

    // ── Pending logout email ──────────────────────────────────────────────────
    // An empty stored value is returned as null.

    fun savePendingLogoutEmail(email: String) =
        prefs.edit().putString(KEY_PENDING_LOGOUT_EMAIL, email).apply()

    fun getPendingLogoutEmail(): String? =
        safeRead(KEY_PENDING_LOGOUT_EMAIL, null) {
            prefs.getString(KEY_PENDING_LOGOUT_EMAIL, null)?.takeIf { it.isNotEmpty() }
        }

    fun clearPendingLogoutEmail() =
        prefs.edit().remove(KEY_PENDING_LOGOUT_EMAIL).apply()

    // ── Internals ─────────────────────────────────────────────────────────────

    /**
     * Wraps a SharedPrefs read in a try/catch. If the read throws, we:
     *   1. Log a warning so it shows up in logcat.
     *   2. Wipe the corrupted EncryptedSharedPreferences store.
     *   3. Recreate a fresh store (calls buildPrefs which may create new Keystore keys).
     *   4. Set [_decryptionFailureDetected].
     *   5. Return the supplied [fallback] so the caller can proceed safely.
     */
    private fun <T> safeRead(key: String, fallback: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        // Resets the store before returning, so the caller gets the fallback and the next read
        // hits a fresh store.
        handleDecryptionFailure(key, e)
        fallback
    }

    private fun handleDecryptionFailure(key: String, e: Throwable) {
        Log.w(TAG, "SecureStorage decryption failed for key='$key' — resetting encrypted store", e)
        // Deletes the entire file, so one bad key also drops every profile's tokens and passwords.
        // A failed delete is only logged; the rebuild still runs.
        runCatching { context.deleteSharedPreferences(PREFS_NAME) }
            .onFailure { wipeErr -> Log.e(TAG, "Failed to delete corrupted $PREFS_NAME", wipeErr) }
        prefs = buildPrefs(context)
        // Stays true across repeated failures until acknowledgeDecryptionFailure clears it.
        _decryptionFailureDetected.value = true
    }

    /**
     * Runs at construction and after every wipe; it never throws, falling back to a store held in
     * memory instead.
     */
    private fun buildPrefs(context: Context): SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Fall back to a store in memory so the app remains functional: credentials are kept for
        // this run only and never reach the disk unencrypted.
        Log.e(TAG, "Failed to create EncryptedSharedPreferences, keeping credentials in memory only", e)
        // Plaintext entries an earlier version wrote to disk are removed.
        context.deleteSharedPreferences(PREFS_FALLBACK)
        MemoryPrefs()
    }
}

/** SharedPreferences held in memory only, for when no encrypted store can be created. */
private class MemoryPrefs : SharedPreferences {
    private val values = java.util.concurrent.ConcurrentHashMap<String, Any>()

    override fun getAll(): Map<String, *> = HashMap(values)
    override fun getString(key: String, defValue: String?) = values[key] as String? ?: defValue
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: Set<String>?) = values[key] as Set<String>? ?: defValues
    override fun getInt(key: String, defValue: Int) = values[key] as Int? ?: defValue
    override fun getLong(key: String, defValue: Long) = values[key] as Long? ?: defValue
    override fun getFloat(key: String, defValue: Float) = values[key] as Float? ?: defValue
    override fun getBoolean(key: String, defValue: Boolean) = values[key] as Boolean? ?: defValue
    override fun contains(key: String) = values.containsKey(key)
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) {}
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) {}

    override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
        private val changes = HashMap<String, Any?>()
        private var clearFirst = false

        override fun putString(key: String, value: String?) = also { changes[key] = value }
        override fun putStringSet(key: String, values: Set<String>?) = also { changes[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = also { changes[key] = value }
        override fun putLong(key: String, value: Long) = also { changes[key] = value }
        override fun putFloat(key: String, value: Float) = also { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean) = also { changes[key] = value }
        // A null value removes the key, as SharedPreferences does.
        override fun remove(key: String) = also { changes[key] = null }
        override fun clear() = also { clearFirst = true }
        override fun commit(): Boolean {
            if (clearFirst) values.clear()
            changes.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
            return true
        }
        override fun apply() { commit() }
    }
}
