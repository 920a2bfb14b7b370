package ch.inss.aimobile.data.repository

import android.content.Context
import android.util.Log
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.util.NetworkMonitor
import ch.inss.gatewayprotocol.GatewayConnection
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "GatewayRepository"

class GatewayRepository(context: Context, networkMonitor: NetworkMonitor) {
    // Parameters of the active session, used when reconnecting
    @Volatile private var activeEmail: String? = null
    @Volatile private var activeHost: String? = null
    @Volatile private var activePort: Int = 0
    @Volatile private var activeTls: Boolean = false
    @Volatile private var activeToken: String? = null
    @Volatile private var connection: GatewayConnection? = null
    @Volatile private var reconnectJob: Job? = null

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val secureStorage = SecureStorage(context)

    // Used to park/unpark the reconnect loop
    private val networkMonitor = networkMonitor

    private val _reconnectState = MutableStateFlow<ReconnectState>(ReconnectState.Idle)
    // Prevents concurrent tryReconnectOnce() calls from stomping each other
    private val reconnectLock = Mutex()

    // Session state
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    private val _caps = MutableStateFlow<List<String>>(emptyList())
    val caps: StateFlow<List<String>> = _caps.asStateFlow()
    private val _tokenScope = MutableStateFlow("")
    private val _isLoggedIn = MutableStateFlow(false)

    // Auth state machine
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)

    /**
     * Cancelling the previous job first keeps at most one reconnect loop running, so repeated
     * calls restart the cycle instead of stacking loops.
     */
    private fun startReconnectLoop() {
        reconnectJob?.cancel()
        reconnectJob = appScope.launch {
            // Exponential backoff: 2s, 4s, 8s
            val backoffs = listOf(2000L, 4000L, 8000L)

            while (true) {
                // If offline, park the loop entirely — wait for network before burning any attempts
                if (!networkMonitor.isOnline().value) {
                    Log.i(TAG, "Reconnect parked — waiting for network")
                    _reconnectState.value = ReconnectState.WaitingForNetwork
                    // Suspends until the online flow emits true; the for loop below then starts
                    // again from attempt 1, so a network drop never uses up attempts.
                    networkMonitor.isOnline().first { it }
                    Log.i(TAG, "Network restored — resuming reconnect from attempt 1")
                }

                // Burn through up to backoffs.size attempts, aborting if network drops mid-cycle
                for (attempt in backoffs.indices) {
                    // Leaving the cycle here falls through to the online check below, which is
                    // false, so the outer loop goes back to parking.
                    if (!networkMonitor.isOnline().value) {
                        break
                    }

                    _reconnectState.value = ReconnectState.Reconnecting(attempt + 1)
                    Log.i(TAG, "Reconnect attempt ${attempt + 1} of ${backoffs.size}")

                    val success = tryReconnectOnce()
                    if (success) {
                        _reconnectState.value = ReconnectState.Idle
                        Log.i(TAG, "Reconnect succeeded on attempt ${attempt + 1}")
                        return@launch
                    }

                    // No wait follows the last attempt, so the 8000 ms entry only sets the attempt
                    // count; the waits are 2 s after attempt 1 and 4 s after attempt 2.
                    if (attempt < backoffs.lastIndex) {
                        Log.d(TAG, "Reconnect attempt ${attempt + 1} failed, waiting ${backoffs[attempt]} ms")
                        // The wait ends early if the connection changes; a timeout returns null,
                        // which is ignored, and the next attempt runs.
                        withTimeoutOrNull(backoffs[attempt]) {
                            waitForConnectionChange()
                        }
                    }
                }

                // If still online after a full failed cycle, give up permanently
                if (networkMonitor.isOnline().value) {
                    Log.w(TAG, "All reconnect attempts failed")
                    // Failed is final for this job; only another startReconnectLoop call retries.
                    _reconnectState.value = ReconnectState.Failed
                    return@launch
                }
                // Network dropped during or after cycle — loop back and wait for it
            }
        }
    }

    /**
     * One reconnect attempt: close stale connection, authenticate with the
     * stored token or with email and password over a fresh connection,
     * update all state, rehydrate.
     *
     * For credential sessions the password is read from SecureStorage; if
     * email or password is missing the user is shown the login form.
     */
    private suspend fun tryReconnectOnce(): Boolean {
        val host = activeHost ?: return false
        val port = activePort
        // Port 0 is the unset default, meaning no session parameters were recorded.
        if (port == 0) return false
        val token = activeToken
        val email = activeEmail
        // Only read password for non-token sessions
        val password = if (token == null) secureStorage.getPassword().takeIf { it.isNotEmpty() } else null

        // An empty stored password counts as missing, because of the takeIf above.
        if (token == null && (email == null || password == null)) {
            Log.i(TAG, "tryReconnectOnce: no credentials available — NeedsLogin")
            _authState.value = AuthState.NeedsLogin(email)
            return false
        }

        // Credentials are read before taking the lock, so two callers may both pass the check; the
        // isOpen guard below makes the loser return early.
        return reconnectLock.withLock {
            try {
                // Guard inside lock: another reconnect may have won the race
                // while we waited to acquire the lock. If the socket is already live, just update
                // UI state and return — no need to build a redundant connection or re-auth.
                val latest = connection
                if (latest != null && latest.isOpen) {
                    _connectionState.value = ConnectionState.CONNECTED
                    return@withLock true
                }
                closeQuietly()
                _connectionState.value = ConnectionState.CONNECTING
                val newConn = GatewayConnection.connect(host, port, 5000, 30000, activeTls)

                if (token != null) {
                    // Token path: authenticate with the stored token
                    val capsBytes = newConn.auth(token)
                    val info = parseAuthResponse(String(capsBytes, Charsets.UTF_8))
                    // The connection is stored only after auth succeeds, so a failed auth never
                    // leaves a half-authenticated connection in place.
                    connection = newConn
                    _caps.value = info.caps
                    _tokenScope.value = info.scope
                    _connectionState.value = ConnectionState.CONNECTED
                    rehydrateBackendSession(newConn)
                    true
                } else {
                    // Credential path: re-send email + password
                    val capsBytes = newConn.auth(email!!, password!!)
                    val info = parseAuthResponse(String(capsBytes, Charsets.UTF_8))
                    connection = newConn
                    // An empty refresh token is not saved, so it cannot overwrite a stored one.
                    info.refreshToken?.takeIf { it.isNotEmpty() }?.let {
                        secureStorage.saveRefreshToken(it)
                    }
                    _caps.value = info.caps
                    _tokenScope.value = info.scope
                    _isLoggedIn.value = true
                    _authState.value = AuthState.LoggedIn
                    _connectionState.value = ConnectionState.CONNECTED
                    Log.i(TAG, "Credential reconnect successful for $email")
                    true
                }
            } catch (e: Exception) {
                Log.w(TAG, "tryReconnectOnce failed: ${e.message}")
                // Clearing the connection makes the next attempt build a fresh one rather than
                // reuse a broken one.
                connection = null
                _connectionState.value = ConnectionState.ERROR
                false
            }
        }
    }
}
