package ch.inss.aimobile.data.repository

import android.util.Log
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("unused")
class GatewayRepository @Inject constructor(
    private val secureStorage:   SecureStorage,
) {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── Single persistent connection (lives while authenticated) ──────────
    @Volatile private var connection: GatewayConnection? = null

    // Serialises connectWithCredentials() calls.
    private val connectLock = Mutex()

    @Volatile private var activeHost:        String? = null
    @Volatile private var activePort:        Int     = 0
    @Volatile private var activeToken:       String? = null

    // Transport method the user chose at login; reset to "tcp" by disconnect().
    @Volatile private var activeMethod: String = "tcp"

    // ── Stale-connection tracking ─────────────────────────────────────────
    // Updated to now after every successful operation.
    // When ensureConnected() finds an open socket that hasn't been used for
    // longer than STALE_CONNECTION_MS, it closes it proactively and
    // reconnects before the caller's query ever hits a dead socket.
    @Volatile private var lastOpTime: Long = 0L
    /**
     * 30 * 60 * 1,000 = 1,800,000 ms.
     */
    private val STALE_CONNECTION_MS = 30 * 60 * 1_000L  // 30 minutes

    // Profile data from the last sign-in
    @Volatile private var activeEmail: String? = null

    @Volatile private var reconnectJob: Job? = null

    // ── Observable state ──────────────────────────────────────────────────
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _caps = MutableStateFlow<List<String>>(emptyList())
    val caps: StateFlow<List<String>> = _caps

    // Token scope assigned by the gateway.
    private val _tokenScope = MutableStateFlow<String?>(null)
    val tokenScope: StateFlow<String?> = _tokenScope

    private val _userEmail = MutableStateFlow<String?>(null)
    val userEmail: StateFlow<String?> = _userEmail

    private val _frontendUrl = MutableStateFlow<String?>(null)
    val frontendUrl: StateFlow<String?> = _frontendUrl

    /** True while a gateway connection is alive. */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    /** Authentication state; reset to Idle by disconnect(). */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState

    private val _reconnectState = MutableStateFlow<ReconnectState>(ReconnectState.Idle)
    val reconnectState: StateFlow<ReconnectState> = _reconnectState

    // Label of the transport in use; cleared by disconnect().
    private val _transportLabel = MutableStateFlow<String?>(null)

    // ── Pending logout retry ──────────────────────────────────────────────
    /** Email of a logout that still has to be retried, or null. */
    private val _pendingLogoutRetry = MutableStateFlow<String?>(null)
    val pendingLogoutRetry: StateFlow<String?> = _pendingLogoutRetry

    /** Clears the pending-logout state (called after a successful retry or manual dismiss). */
    fun clearPendingLogoutRetry() {
        // Storage and the in-memory flow are cleared together, so the pending logout does not come
        // back from storage.
        secureStorage.clearPendingLogoutEmail()
        _pendingLogoutRetry.value = null
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Opens (or reuses) the persistent gateway connection under [connectLock]
     * and returns the gateway capabilities.
     */
    suspend fun connectWithCredentials(
        host: String,
        port: Int,
        email: String,
        password: String,
        useTls: Boolean = true,
    ): Result<List<String>> = connectLock.withLock {

        // Checked inside the lock, so concurrent callers queue and later ones find the open
        // connection. They then get the cached caps, and their host, port and credentials are not
        // used.
        val existing = connection
        if (existing != null && existing.isOpen()) {
            // Session already alive — nothing to do.
            return@withLock Result.success(_caps.value)
        }

        // The connect attempt runs on the IO dispatcher while the lock is still held.
        withContext(Dispatchers.IO) {
            connectWithCredentialsAttempt(host, port, email, useTls, password)
        }
    }


    /** Sets the transport method. Reset to "tcp" on disconnect(). */
    fun setActiveMethod(method: String) { activeMethod = method }

    /** Store the profile email so the connection-status sheet can display it. */
    fun setProfileEmail(email: String?) { if (!email.isNullOrBlank()) _userEmail.value = email }

    /**
     * Sends LOGOUT to the gateway, if a connection exists, to invalidate the refresh token.
     * When the gateway does not answer with an error, the pending-logout state is cleared.
     *
     * [all] — when true, passed to the gateway as a boolean LOGOUT parameter.
     */
    suspend fun logout(all: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        // Send failures are caught and logged below, so the Result is success even when LOGOUT
        // never reached the gateway. With no connection, nothing is sent and the pending state is
        // unchanged.
        runCatching {
            val c = connection
            if (c != null) {
                // With all false the request carries no parameters, so the spread below passes
                // nothing.
                val payload = if (all) {
                    arrayOf(Param.ofBool(true))
                } else {
                    emptyArray()
                }
                try {
                    val resp = c.send(Request.of(Opcode.LOGOUT, *payload))
                    // Only a non-ERROR reply clears the pending logout. An ERROR status or a
                    // thrown send leaves it set for a retry.
                    if (resp.status() != Status.ERROR) {
                        secureStorage.clearPendingLogoutEmail()
                        _pendingLogoutRetry.value = null
                    }
                } catch (e: Exception) {
                    Log.w("GatewayRepository", "logout opcode failed: ${e.message}")
                }
            }
        }
    }

    fun disconnect() {
        Log.d("GatewayRepository", "disconnect() called")
        // The reconnect loop is cancelled first, so it cannot reopen a connection while the fields
        // below are being reset.
        reconnectJob?.cancel()
        reconnectJob = null
        _reconnectState.value = ReconnectState.Idle

        // The live connection and email are captured before the fields are cleared, so the
        // background cleanup still gets them after the repository already reads as signed out.
        val liveConn = connection
        connection = null
        val emailAtDisconnect = activeEmail
        // The transport method goes back to "tcp", so the next login starts from the default
        // unless setActiveMethod() is called again.
        activeHost = null; activePort = 0; activeToken = null; activeEmail = null; activeMethod = "tcp"
        secureStorage.clearRefreshToken()
        _caps.value = emptyList()
        _tokenScope.value = null
        _frontendUrl.value = null
        _userEmail.value = null
        _isLoggedIn.value = false
        _authState.value = AuthState.Idle
        _transportLabel.value = null
        _connectionState.value = ConnectionState.DISCONNECTED

        // Cleanup runs on appScope, so disconnect() returns at once without waiting for I/O. The
        // SupervisorJob keeps a failing cleanup from cancelling other coroutines in that scope.
        appScope.launch {
            disconnectCleanup(liveConn, emailAtDisconnect)
        }
    }

    /**
     * Returns a live [GatewayConnection] ready for an operation, or null.
     *
     * Cases handled in priority order:
     *
     *  1. **Open and fresh** — returned immediately, no I/O.
     *
     *  2. **Open but stale (idle >= STALE_CONNECTION_MS)** — the connection is
     *     cleared here and a reconnect is attempted immediately so the caller
     *     never issues an operation on a socket that may be dead.
     *
     *  3. **No socket but an active host, and reconnecting has not failed** —
     *     an immediate reconnect is attempted; if it fails, the backoff loop is
     *     started unless it is already running.
     *
     *  4. **Otherwise** — return null.
     *
     * After a successful reconnect, [lastOpTime] is updated to now so the next
     * caller gets the fast path (case 1).
     *
     * @return Live connection, or null when the gateway is unreachable.
     */
    private suspend fun ensureConnected(): GatewayConnection? {
        val c = connection

        // ① Open socket — check for staleness before returning it
        if (c != null && c.isOpen()) {
            // With lastOpTime still at 0, idleMs is the whole epoch time, so the first open
            // connection seen here is treated as stale.
            val idleMs = System.currentTimeMillis() - lastOpTime
            if (idleMs < STALE_CONNECTION_MS) {
                // Fresh enough: reuse immediately, update watermark
                lastOpTime = System.currentTimeMillis()
                return c
            }
            // Socket is open but hasn't been used in a long time — the connection
            // is likely stale even if isOpen() still returns true.
            // Drop it and reconnect.
            Log.i("GatewayRepository", "ensureConnected: idle ${idleMs}ms — proactive reconnect")
            clearConnection()
            // fall through to ③
        }

        // ③ Socket is gone (or we just discarded a stale one) — attempt reconnect
        if (activeHost != null && _reconnectState.value !is ReconnectState.Failed) {
            Log.i("GatewayRepository", "ensureConnected: attempting immediate reconnect")
            // Reconnect is tried only while a host is remembered and the state is not Failed.
            // After disconnect() activeHost is null, so this returns null without I/O.
            val ok = tryReconnectOnce()
            if (ok) {
                lastOpTime = System.currentTimeMillis()
                return connection
            }
            // If the immediate reconnect failed, the backoff loop is started
            // unless it is already active.
            Log.w("GatewayRepository", "ensureConnected: immediate reconnect failed, starting backoff loop")
            // A new loop starts only when none exists or the previous one has finished, so two
            // backoff loops never run together.
            if (reconnectJob == null || reconnectJob?.isActive != true) {
                startReconnectLoop()
            }
            return null
        }

        // ④ No usable host or reconnecting has failed
        return null
    }

    /**
     * True when the stored connection has been idle at least [STALE_CONNECTION_MS].
     */
    fun isConnectionIdle(): Boolean =
        System.currentTimeMillis() - lastOpTime >= STALE_CONNECTION_MS

}
