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
        /** Fallback non-encrypted store used only if EncryptedSharedPreferences
         *  cannot be created. */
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
     * Runs at construction and after every wipe; it never throws, falling back to plaintext
     * storage instead.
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
        // Fall back to a regular unencrypted store so the app remains functional.
        // Credentials will NOT be encrypted at rest in this edge case.
        Log.e(TAG, "Failed to create EncryptedSharedPreferences, falling back to regular prefs", e)
        // A separate file name keeps plaintext entries out of the encrypted file.
        context.getSharedPreferences(PREFS_FALLBACK, Context.MODE_PRIVATE)
    }
}
