package ch.inss.aimobile.data.repository

import android.util.Log
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class GatewayRepository(
    val secureStorage: SecureStorage
) {
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    private val _userEmail = MutableStateFlow<String?>(null)
    private val _isLoggedIn = MutableStateFlow(false)
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    private val _pendingLogoutRetry = MutableStateFlow<String?>(null)

    // Serialises operations on the gateway connection.
    private val opLock = Mutex()

    @Volatile
    private var connection: GatewayConnection? = null

    private suspend fun rehydrateBackendSession(connection: GatewayConnection) {
        // Restore the session from a stored refresh token.
        val storedRefresh = secureStorage.getRefreshToken()
        if (!storedRefresh.isNullOrEmpty()) {
            try {
                // Holding the lock keeps the refresh from interleaving with other requests on the
                // same connection.
                opLock.withLock {
                    val resp = connection.send(Request.of(Opcode.REFRESH_TOKEN, Param.ofString(storedRefresh)))
                    // A rejected refresh token is deleted so it is not retried; NeedsLogin carries
                    // the last known email.
                    if (resp.status() == Status.ERROR) {
                        Log.w(TAG, "rehydrateBackendSession: refresh rejected — NeedsLogin")
                        secureStorage.clearRefreshToken()
                        _isLoggedIn.value = false
                        _authState.value = AuthState.NeedsLogin(_userEmail.value)
                    } else {
                        try {
                            val json = JSONObject(String(resp.data(), Charsets.UTF_8))
                            val newRefresh = json.optString("refreshToken", "")
                            if (newRefresh.isNotEmpty()) {
                                secureStorage.saveRefreshToken(newRefresh)
                                checkClockSkew(newRefresh)
                            }
                            val newEmail = json.optString("email", "")
                            if (newEmail.isNotEmpty()) _userEmail.value = newEmail
                        } catch (e: Exception) {
                            Log.w(TAG, "rehydrateBackendSession: parse failed (${e.message})")
                        }
                        _isLoggedIn.value = true
                        _authState.value = AuthState.LoggedIn
                        Log.i(TAG, "rehydrateBackendSession: JWT restored via refresh token")
                    }
                }
                return
            } catch (e: Exception) {
                Log.w(TAG, "rehydrateBackendSession failed: ${e.message}")
                return
            }
        }
        // No refresh token stored — not logged in.
        _isLoggedIn.value = false
    }

    /** Force a fresh connection attempt triggered by the user. */
    fun retryConnect() {
        Log.i(TAG, "retryConnect() triggered by user")
        startReconnectLoop()
    }

    /** Compute the one-shot pending-retry string based on the currently-loaded credentials. */
    private fun checkPendingLogoutRetry(currentEmail: String?) {
        // With no pending logout record the retry signal is left untouched.
        val pending = secureStorage.getPendingLogoutEmail() ?: return
        when {
            // A null or blank email keeps the pending record for a later check.
            currentEmail.isNullOrBlank() -> {
                // No signed-in user: leave the pending email in storage so it can be
                // evaluated once an account is loaded.
                _pendingLogoutRetry.value = null
            }
            // Emails are compared case-insensitively.
            pending.equals(currentEmail, ignoreCase = true) -> {
                Log.i(TAG, "Pending logout retry pending for $currentEmail — notifying UI")
                _pendingLogoutRetry.value = currentEmail
            }
            else -> {
                // A different account is now active — discard the stale record.
                Log.i(TAG, "Different user ($currentEmail) connected; dropping pending logout for $pending")
                secureStorage.clearPendingLogoutEmail()
                _pendingLogoutRetry.value = null
            }
        }
    }

    /** UI: clear the one-shot pending-retry signal and the stored pending email. */
    fun consumePendingLogoutRetry() {
        _pendingLogoutRetry.value = null
        secureStorage.clearPendingLogoutEmail()
    }

    /** Reset the auth state to Idle unless it already is. */
    fun resetAuthStateToIdle() {
        if (_authState.value !is AuthState.Idle) {
            _authState.value = AuthState.Idle
        }
    }

    companion object {
        private const val TAG = "GatewayRepository"
    }

    private fun clearConnection() {
        closeQuietly()
        _isLoggedIn.value = false
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    private fun closeQuietly() {
        Log.d(TAG, "closeQuietly() called")
        // The field is cleared before close() so a close that throws still leaves no stale
        // connection.
        val conn = connection
        connection = null
        try {
            conn?.close()
            Log.d(TAG, "Connection closed")
        } catch (e: Exception) {
            Log.e(TAG, "Error closing connection: ${e.message}", e)
        }
    }

    suspend fun createAgentTask(
        title: String,
        inputText: String,
        priority: Int = 0,
        clientTaskId: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // The lock is held across the whole request, including any token refresh in
        // sendWithRefresh.
        opLock.withLock {
            try {
                val params = mutableListOf(
                    Param.ofString(title),
                    Param.ofString(inputText)
                )
                // Parameters are positional: when a clientTaskId is given, priority is sent even
                // if it is 0 so the id stays in the fourth slot. With priority 0 and id "a1", the
                // request carries title, input, 0, "a1".
                if (priority > 0 || clientTaskId != null) {
                    params.add(Param.ofInt32(priority))
                }
                if (clientTaskId != null) {
                    params.add(Param.ofString(clientTaskId))
                }
                val request = Request.of(Opcode.AGENT_CREATE_TASK, *params.toTypedArray())
                val response = sendWithRefresh(conn, request)

                if (response.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(response)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(response.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // Any exception, including a parse failure, goes through connection error handling
                // before being returned as a failure.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

}
