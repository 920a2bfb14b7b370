package ch.inss.aimobile.data.repository

import android.util.Log
import ch.inss.aimobile.data.model.PendingStreamRequest
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.util.JwtUtil
import ch.inss.aimobile.data.util.NetworkMonitor
import ch.inss.gatewayprotocol.ErrorCode
import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.ProtocolException
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Response
import ch.inss.gatewayprotocol.Status
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Facade that manages the gateway connection lifecycle and provides
 * high-level request/response operations.
 */
class GatewayRepository(
    private val appScope: CoroutineScope,
    private val secureStorage: SecureStorage,
    // Used to park/unpark the reconnect loop
    private val networkMonitor: NetworkMonitor
) {
    private val TAG = "GatewayRepository"

    private val sessionStates = ConcurrentHashMap<String, SessionState>()
    private val dateFmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")

    /**
     * Returns a session ID for the given mode.
     * Format: [mode]-[YYYYMMDD]-[n] — n resets daily.
     */
    fun sessionId(mode: String): String {
        val today = java.time.LocalDate.now().format(dateFmt)
        val state = sessionStates[mode]
        if (state == null || state.date != today) {
            // Also covers the first call on a new day, which restarts the counter at 1.
            sessionStates[mode] = SessionState(today, 1)
        }
        // The entry always exists here, because the lines above create it when missing and nothing
        // in this class removes entries.
        val s = sessionStates[mode]!!
        return "$mode-${s.date}-${s.counter}"
    }

    /** Increments the session counter for the given mode; starts again at 1 on a new day. */
    fun rotateSession(mode: String) {
        val today = java.time.LocalDate.now().format(dateFmt)
        val state = sessionStates[mode]
        if (state != null && state.date == today) {
            // Keeps the stored date, so only the counter changes within a day.
            sessionStates[mode] = state.copy(counter = state.counter + 1)
        } else {
            sessionStates[mode] = SessionState(today, 1)
        }
    }

    /**
     * Restores the session counter for the given mode from a stored session ID.
     * No-op unless the session ID has exactly three parts; a non-numeric counter becomes 1.
     */
    fun restoreSession(mode: String, sessionId: String) {
        // A mode containing "-" yields more than three parts, so its ID is ignored. For
        // "m-yyyyMMdd-7" the counter is restored to 7.
        val parts = sessionId.split("-")
        if (parts.size == 3) {
            // The stored date is not checked, so an ID from an earlier day resets to counter 1 on
            // the next sessionId call.
            sessionStates[mode] = SessionState(parts[1], parts[2].toIntOrNull() ?: 1)
        }
    }

    private val CLOCK_SKEW_THRESHOLD_MS = 15 * 60 * 1000L // 15 minutes

    // ── Single persistent connection (lives while authenticated) ──────────
    // Parameters of the active session, used when reconnecting
    @Volatile private var activeToken: String? = null
    @Volatile private var connection: GatewayConnection? = null
    @Volatile private var activeHost: String? = null
    @Volatile private var activePort: Int = 0
    @Volatile private var activeTls: Boolean = false
    // Transport method the user chose at login; reset to "tcp" by disconnect().
    @Volatile private var activeMethod: String = "tcp"
    // Running reconnect loop, if any.
    @Volatile private var reconnectJob: Job? = null
    // ── Stale-connection tracking ─────────────────────────────────────────
    // Updated to now after every successful operation.
    // When ensureConnected() finds an open socket that hasn't been used for
    // longer than STALE_CONNECTION_MS, it closes it proactively and
    // reconnects before the caller's query ever hits a dead socket.
    // Time of the last operation, in epoch milliseconds
    @Volatile private var lastOpTime: Long = System.currentTimeMillis()
    private val STALE_CONNECTION_MS = 270_000L  // 4.5 min
    private val _reconnectState = MutableStateFlow<ReconnectState>(ReconnectState.Idle)
    val reconnectState: StateFlow<ReconnectState> = _reconnectState.asStateFlow()

    // Profile data from the last sign-in
    @Volatile private var activeEmail: String? = null
    /**
     * Serializes operations on the shared connection so one request's reply is never read by
     * another; Mutex is not reentrant, so nothing called inside withLock may lock opLock again.
     */
    private val opLock = Mutex()
    // Prevents concurrent reconnects
    private val reconnectLock = Mutex()
    // Guards connect() from concurrent calls
    private val connectLock = Mutex()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _connected   = MutableStateFlow(false)
    val connected:   StateFlow<Boolean>       = _connected.asStateFlow()

    private val _caps        = MutableStateFlow<List<String>>(emptyList())
    val caps:        StateFlow<List<String>>  = _caps.asStateFlow()

    // Token scope assigned by the gateway.
    private val _tokenScope  = MutableStateFlow<String?>(null)
    val tokenScope:  StateFlow<String?>       = _tokenScope.asStateFlow()

    private val _userEmail   = MutableStateFlow<String?>(null)
    val userEmail:   StateFlow<String?>       = _userEmail.asStateFlow()

    private val _frontendUrl = MutableStateFlow<String?>(null)
    val frontendUrl: StateFlow<String?>       = _frontendUrl.asStateFlow()

    /** True while a gateway connection is alive. */
    private val _isLoggedIn  = MutableStateFlow(false)
    val isLoggedIn:  StateFlow<Boolean>       = _isLoggedIn.asStateFlow()

    /** Authentication state; reset to Idle by disconnect(). */
    private val _authState   = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState:   StateFlow<AuthState>     = _authState.asStateFlow()

    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean>       = _isStreaming.asStateFlow()

    // Label of the transport in use; cleared by disconnect().
    private val _transportLabel = MutableStateFlow<String?>(null)
    val transportLabel: StateFlow<String?>    = _transportLabel.asStateFlow()

    // ── Pending logout retry ──────────────────────────────────────────────
    /** Email of a logout that still has to be retried, or null. */
    private val _pendingLogoutRetry = MutableStateFlow<String?>(null)
    val pendingLogoutRetry: StateFlow<String?> = _pendingLogoutRetry.asStateFlow()

    /** Milliseconds of device clock minus server clock. Non-null when skew exceeds 15 minutes. */
    private val _clockSkewMs = MutableStateFlow<Long?>(null)
    val clockSkewMs: StateFlow<Long?> = _clockSkewMs.asStateFlow()
    fun acknowledgeClockSkew() { _clockSkewMs.value = null }

    private val LOGOUT_ON_DISCONNECT_TIMEOUT_MS = 2_000L

    // Named connection refs (for public keys) — reused across reconnects
    private var aiConnectorRef: String? = null
    private var transcoderRef: String? = null
    private var mcpRef: String? = null

    private val connectionTimeout = 10_000

    private var masterKeypair: String? = null
    private var linkedKeypair: String? = null

    /**
     * Routes incoming [ConnectionState] values to the [connected] [StateFlow]
     * so the rest of the app can observe a simple boolean instead of the full enum.
     */
    init {
        // Keeps the connected flag in step with the connection state
        appScope.launch {
            // Runs for the lifetime of appScope, so `connected` mirrors only the CONNECTED state.
            _connectionState.collect { state ->
                // Only CONNECTED maps to true, so CONNECTING and ERROR both read as disconnected.
                _connected.value = state == ConnectionState.CONNECTED
            }
        }
    }

    private fun checkClockSkew(jwt: String?) {
        if (jwt.isNullOrBlank()) return
        val serverIatMs = JwtUtil.decodeIatMs(jwt) ?: return
        val deviceNowMs = System.currentTimeMillis()
        // Positive means the device clock is ahead. Example: device 1_200_000 ms past the token's
        // iat gives skew 1_200_000, above the 900_000 threshold, so it is reported.
        val skewMs = deviceNowMs - serverIatMs
        if (abs(skewMs) > CLOCK_SKEW_THRESHOLD_MS) {
            Log.w(TAG, "Clock skew detected: device=$deviceNowMs, server=$serverIatMs, skew=${skewMs}ms")
            _clockSkewMs.value = skewMs
        } else if (_clockSkewMs.value != null) {
            _clockSkewMs.value = null
        }
    }

    /**
     * Moves the probe onto the IO dispatcher so callers may suspend from the main thread.
     */
    suspend fun probeTls(host: String, port: Int): Boolean = withContext(Dispatchers.IO) {
        probeTlsOnIo(host, port)
    }

    /**
     * Probe whether the server at [host]:[port] supports TLS.
     */
    private fun probeTlsOnIo(host: String, port: Int): Boolean {
        // Not wrapped in try, so anything the probe throws reaches the caller.
        return GatewayConnection.probeTls(host, port, 3000)
    }

    private fun updateTransportLabel() {
        val method = activeMethod
        // Unknown methods are shown as their raw string.
        _transportLabel.value = when (method.lowercase()) {
            "wireguard" -> "WireGuard"
            "tailscale" -> "Tailscale"
            "tcp"       -> if (activeTls) "TCP (TLS)" else "TCP (no TLS encryption)"
            else        -> method
        }
    }

    suspend fun connect(host: String, port: Int, token: String, useTls: Boolean = false): Result<List<String>> =
        connectLock.withLock {
            // If already connected — return cached caps
            if (connection?.isOpen == true) {
                // host, port, token and useTls of this call are ignored while a connection is
                // open.
                return@withLock Result.success(_caps.value)
            }
            // Runs on IO while connectLock is held, so concurrent callers wait and then see the
            // open connection.
            withContext(Dispatchers.IO) { connectOnIo(host, port, useTls, token) }
        }

    /**
     * Perform a blocking socket handshake and store the resulting connection.
     */
    private suspend fun connectOnIo(host: String, port: Int, useTls: Boolean, token: String): Result<List<String>> {
        Log.d("GatewayRepository", "connect() called: $host:$port tls=$useTls")
        // Cancel any pending reconnect
        reconnectJob?.cancel()
        // A reconnect still running could overwrite the new connection or state, so it is stopped
        // before the handshake.
        reconnectJob = null
        _reconnectState.value = ReconnectState.Idle
        _connectionState.value = ConnectionState.CONNECTING
        activeTls = useTls
        return try {
            Log.d("GatewayRepository", "Connecting to socket...")
            val conn = GatewayConnection.connect(host, port, 5000, 30000, useTls)
            Log.d("GatewayRepository", "Socket connected, authenticating...")
            val authResponse = conn.auth(token)
            val responseStr = String(authResponse)
            // The raw auth response may carry tokens, so it is not logged
            Log.d("GatewayRepository", "Auth successful")
            // The new connection is stored only after auth and parsing succeed, so a failed handshake
            // never replaces the stored one.
            val parsed = parseAuthResponse(responseStr)
            connection = conn
            lastOpTime = System.currentTimeMillis()
            activeHost = host
            activePort = port
            activeToken = token
            _caps.value = parsed.caps
            _tokenScope.value = parsed.scope
            _frontendUrl.value = parsed.frontendUrl
            // CONNECTED is set after caps, scope and URL, so observers of the state already see the
            // new values.
            _connectionState.value = ConnectionState.CONNECTED
            updateTransportLabel()
            Log.d("GatewayRepository", "Connection stored, state=CONNECTED, caps=${parsed.caps}, scope=${parsed.scope}")

            // If a logout retry was queued for this account, re-issue now.
            checkPendingLogoutRetry(parsed.email)

            Result.success(parsed.caps)
        } catch (e: Exception) {
            Log.e("GatewayRepository", "connect() failed: ${e.javaClass.simpleName}: ${e.message}", e)
            // activeTls keeps the value just requested even on failure.
            _connectionState.value = ConnectionState.ERROR
            connection = null
            Result.failure(e)
        }
    }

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

    /**
     * Perform a blocking socket handshake with email/password authentication.
     *
     * Stores the connection and saves the credentials.
     */
    private suspend fun connectWithCredentialsAttempt(host: String, port: Int, email: String, useTls: Boolean, password: String): Result<List<String>> {
        Log.d("GatewayRepository", "connectWithCredentials() called: $host:$port, email=$email, tls=$useTls")
        reconnectJob?.cancel()
        reconnectJob = null
        _reconnectState.value = ReconnectState.Idle
        _connectionState.value = ConnectionState.CONNECTING
        activeTls = useTls
        return try {
            Log.d("GatewayRepository", "Connecting to socket...")
            val conn = GatewayConnection.connect(host, port, 5000, 30000, useTls)
            Log.d("GatewayRepository", "Socket connected, authenticating with credentials...")
            val authResponse = conn.auth(email, password)
            val responseStr = String(authResponse)
            // The raw auth response may carry the refresh token, so it is not logged
            Log.d("GatewayRepository", "Credential auth successful")
            val parsed = parseAuthResponse(responseStr)
            connection = conn
            lastOpTime = System.currentTimeMillis()
            activeHost = host
            activePort = port
            // Clears any token from an earlier token login, so this session is identified by email
            // only.
            activeToken = null
            activeEmail = email
            // Credentials are persisted only after auth succeeds, so a wrong password is never saved.
            secureStorage.savePassword(password)
            // A missing or empty refresh token leaves any previously stored one in place.
            parsed.refreshToken?.takeIf { it.isNotEmpty() }?.let {
                secureStorage.saveRefreshToken(it)
            }
            _caps.value = parsed.caps
            _tokenScope.value = parsed.scope
            _frontendUrl.value = parsed.frontendUrl
            // The server-reported email wins; the typed email is only a fallback.
            _userEmail.value = parsed.email ?: email
            _isLoggedIn.value = true
            _authState.value = AuthState.LoggedIn
            _connectionState.value = ConnectionState.CONNECTED
            updateTransportLabel()
            Log.d("GatewayRepository", "Credential connection stored, state=CONNECTED, caps=${parsed.caps}")

            // If a logout retry was queued for this account, re-issue now.
            checkPendingLogoutRetry(parsed.email ?: email)

            // Receives null when the server sent no refresh token.
            checkClockSkew(parsed.refreshToken)

            Result.success(parsed.caps)
        } catch (e: Exception) {
            Log.e("GatewayRepository", "connectWithCredentials() failed: ${e.javaClass.simpleName}: ${e.message}", e)
            // Login flags are left unchanged on failure; only the connection state drops to ERROR.
            _connectionState.value = ConnectionState.ERROR
            connection = null
            Result.failure(e)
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
     * [everywhere] — when true, passed to the gateway as a boolean LOGOUT parameter.
     */
    suspend fun logout(everywhere: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        // Send failures are caught and logged below, so the Result is success even when LOGOUT
        // never reached the gateway. With no connection, nothing is sent and the pending state is
        // unchanged.
        runCatching {
            val c = connection
            if (c != null) {
                // With everywhere false the request carries no parameters, so the spread below
                // passes nothing.
                val payload = if (everywhere) {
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
     * Disconnect body, parameterised on the live connection.
     *
     * Contract:
     *   - Sends LOGOUT within a 2s budget.
     *   - Always closes the socket regardless of LOGOUT ack.
     *   - On failure to ack: queues `pendingLogoutEmail` for a later retry.
     *   - On a successful ack: clears any queued retry.
     */
    private suspend fun disconnectCleanup(liveConn: GatewayConnection?, emailAtDisconnect: String?) {
        if (liveConn == null) return
        // A timeout yields null, which counts as not acknowledged.
        val ok = withTimeoutOrNull(LOGOUT_ON_DISCONNECT_TIMEOUT_MS) { logoutOk(liveConn) } ?: false
        // Close errors are ignored so the retry bookkeeping below still runs.
        try { liveConn.close() } catch (e: Throwable) {}
        // With no email nothing is queued, and an existing queued retry is left untouched.
        if (!ok && !emailAtDisconnect.isNullOrBlank()) {
            Log.w("GatewayRepository", "LOGOUT opcode did not complete at disconnect — queuing retry for $emailAtDisconnect")
            secureStorage.savePendingLogoutEmail(emailAtDisconnect)
        } else if (ok) {
            secureStorage.clearPendingLogoutEmail()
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
            // lastOpTime is set when a connection is made, so a first use later than
            // STALE_CONNECTION_MS after that is treated as stale.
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

    suspend fun login(email: String, password: String): Result<String> =
        withContext(Dispatchers.IO) {
            val conn = ensureConnected() ?: return@withContext Result.failure(
                Exception("No connection to gateway. Check your network and try reconnecting.")
            )
            // The lock is taken only after a connection exists, so a failed connect returns
            // without waiting on another request.
            opLock.withLock {
                try {
                    val resp = conn.send(Request.of(Opcode.LOGIN, Param.ofString(email), Param.ofString(password)))
                    // A gateway error returns before anything is stored, so the previous password,
                    // token and state stay untouched.
                    if (resp.status() == Status.ERROR) {
                        val err = ErrorResponse.unmarshal(resp)
                        val msg = friendlyMessage(err.code(), err.message())
                        return@withLock Result.failure(Exception(msg))
                    }
                    val json = resp.data().toString(Charsets.UTF_8)
                    // Persist the entered password and the active user, then
                    // parse the refresh token and update state.
                    activeEmail = email
                    secureStorage.savePassword(password)
                    persistLoginResponse(json)
                    _userEmail.value = email
                    _isLoggedIn.value = true
                    _authState.value = AuthState.LoggedIn
                    Log.i("GatewayRepository", "User logged in: $email")
                    Result.success(json)
                } catch (e: Exception) {
                    handleConnectionError(e)
                    Result.failure(e)
                }
            }
        }

    /**
     * Parses a LOGIN_RESPONSE and persists the refresh token. An empty
     * refresh token is ignored (NOT an error).
     */
    private fun persistLoginResponse(json: String) {
        try {
            val resp = JSONObject(json)
            val refreshToken = resp.optString("refreshToken", "")
            // Clock skew is checked only when a refresh token was returned.
            if (refreshToken.isNotEmpty()) {
                secureStorage.saveRefreshToken(refreshToken)
                checkClockSkew(refreshToken)
            }
            val responseEmail = resp.optString("email", "")
            if (responseEmail.isNotEmpty()) _userEmail.value = responseEmail
        } catch (e: Exception) {
            Log.w("GatewayRepository", "persistLoginResponse: failed to parse (${e.message})")
        }
    }

    suspend fun getHistory(limit: Int = 0, after: String = ""): Result<String> =
        withContext(Dispatchers.IO) {
            val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
            opLock.withLock {
                try {
                    // Only include params if caller passed a page size or cursor.
                    val req = if (limit <= 0 && after.isEmpty())
                        Request.of(Opcode.GET_HISTORY)
                    else
                        Request.of(Opcode.GET_HISTORY, Param.ofInt32(limit), Param.ofString(after))
                    // Unlike login, this goes through sendWithRefresh.
                    val resp = conn.sendWithRefresh(req)
                    if (resp.status() == Status.ERROR) {
                        val err = ErrorResponse.unmarshal(resp)
                        return@withLock Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                    }
                    Result.success(resp.data().toString(Charsets.UTF_8))
                } catch (e: Exception) {
                    handleConnectionError(e)
                    Result.failure(e)
                }
            }
        }

    /**
     * Sync chat history to gateway.
     * Serialized via opLock.
     */
    suspend fun syncHistory(sessionsJson: String): Result<String> = withContext(Dispatchers.IO) {
        // The connection is checked before taking opLock, so an unconnected call fails at once
        // instead of waiting behind another sync.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val request = Request.of(Opcode.SYNC_HISTORY, Param.ofString(sessionsJson))
                val resp = conn.sendWithRefresh(request)
                // Any status other than ERROR counts as success, and its bytes are read as UTF-8.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // Every exception, including a failed ErrorResponse decode, goes to
                // handleConnectionError and is returned as a failure, never thrown.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun health(): Result<String> = sendSimple(Opcode.HEALTH)

    suspend fun imgHealth(): Result<String> = sendSimple(Opcode.IMG_HEALTH)

    suspend fun ping(): Result<String> = sendSimple(Opcode.PING)

    fun chat(message: String, sessionId: String? = null): Flow<String> {
        // The message is always first; the session id is appended only when given.
        val params = mutableListOf(Param.ofString(message))
        if (sessionId != null) params.add(Param.ofString(sessionId))
        val request = Request.of(Opcode.CHAT, *params.toTypedArray())
        return streamingCall(request)
    }

    // Parameters are positional: filter list and filter mode are sent as placeholders
    // whenever a later parameter (the session id) is present.
    fun askDocs(message: String, filterList: String? = null, filterOr: Boolean? = null,
                sessionId: String? = null): Flow<String> {
        val params = mutableListOf(Param.ofString(message))
        // Example: askDocs("q", sessionId = "s") sends "q", "", false, "s"; with no filters and no
        // session it sends only "q".
        if (filterList != null || sessionId != null) params.add(Param.ofString(filterList ?: ""))
        if (filterOr != null || sessionId != null) params.add(Param.ofBool(filterOr ?: false))
        if (sessionId != null) params.add(Param.ofString(sessionId))
        val request = Request.of(Opcode.ASK_DOCS, *params.toTypedArray())
        return streamingCall(request)
    }

    fun askDev(message: String, sessionId: String? = null): Flow<String> {
        val params = mutableListOf(Param.ofString(message))
        if (sessionId != null) params.add(Param.ofString(sessionId))
        val request = Request.of(Opcode.ASK_DEV, *params.toTypedArray())
        return streamingCall(request)
    }

    // ── Pending stream (a chat request to resend after a stream error) ────
    @Volatile private var pendingStream: PendingStreamRequest? = null

    /** Keeps the request of a stream that ended in an error, so it can be resent later. */
    fun storePendingStream(
        message: String, mode: String, europ: Boolean,
        filter: String?, filterOr: Boolean?, needsReconnect: Boolean
    ) {
        // PendingStreamRequest has no field for europ or needsReconnect, so they are not kept.
        pendingStream = PendingStreamRequest(mode, message, filter, filterOr)
    }

    /** Returns the stored pending stream, or null, and clears it. */
    fun getAndClearPendingStream(): PendingStreamRequest? = pendingStream.also { pendingStream = null }

    fun clearPendingStream() { pendingStream = null }

    suspend fun genImage(
        prompt: String,
        width: Int? = null,
        height: Int? = null,
        templateName: String? = null,
        seed: Long? = null,
        steps: Int? = null,
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        // The connection is set up before taking the lock, so a failed connect returns at once
        // without waiting for other requests.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // Only one request at a time goes over the shared connection.
        opLock.withLock {
            try {
                val params = mutableListOf(Param.ofString(prompt))
                // Width and height are always sent, with 0 when null.
                params.add(Param.ofInt32(width ?: 0))
                params.add(Param.ofInt32(height ?: 0))
                // The template slot is sent whenever seed or steps is set, so later parameters
                // keep their positions. A missing name is sent as an empty string.
                if (templateName != null || seed != null || steps != null) params.add(Param.ofString(templateName ?: ""))
                // Seed and steps always travel together, with 0 for the missing one. For example,
                // prompt "cat" with only seed 5 sends ["cat", 0, 0, "", 5, 0].
                if (seed != null || steps != null) {
                    params.add(Param.ofInt64(seed ?: 0))
                    params.add(Param.ofInt32(steps ?: 0))
                }
                val request = Request.of(Opcode.GEN_IMAGE, *params.toTypedArray())
                val resp = conn.sendWithRefresh(request)
                // On ERROR status the payload is read as an ErrorResponse, not image bytes.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(resp.data())
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

    /**
     * Runs on Dispatchers.IO so the blocking network work stays off the caller's thread.
     */
    suspend fun uploadFile(
        filename: String,
        fileData: ByteArray,
        toVectorStore: Boolean,
    ): Result<String> = withContext(Dispatchers.IO) {
        // A null connection yields a failure result instead of an exception. The connection is
        // fetched before taking the lock, so a call that waits on the lock still uses the
        // connection it got earlier.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(
                    Opcode.UPLOAD_FILE,
                    Param.ofString(filename),
                    Param.ofBinary(fileData),
                    Param.ofBool(toVectorStore),
                )
                val resp = conn.sendWithRefresh(req)
                // Only an ERROR status is unmarshalled as an error. Any other status counts as
                // success, and its data is decoded as UTF-8 text.
                if (resp.status() == Status.ERROR) {
                    val errResp = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(errResp.code(), errResp.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // handleConnectionError sees the exception first, and the exception is then
                // returned as a failure result, so callers only deal with Result.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    /**
     * Same flow as uploadFile, with the prompt id as the only parameter.
     */
    suspend fun imgStatus(promptId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(Opcode.IMG_STATUS, Param.ofString(promptId))
                val resp = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val errResp = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(errResp.code(), errResp.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            } // catch
        } // withLock
    } // withContext
    suspend fun imgView(filename: String, type: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        // The connection is obtained before waiting on opLock, so a queued call sends on the
        // connection it saw at entry.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // Returning from inside withLock still releases opLock, so the early error return cannot
        // leave the lock held.
        opLock.withLock {
            try {
                val req = Request.of(Opcode.IMG_VIEW, Param.ofString(filename), Param.ofString(type))
                val resp = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    // A gateway-reported error becomes a failure without handleConnectionError;
                    // only thrown exceptions reach that handler.
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(resp.data())
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

    suspend fun imgKeep(recordId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(Opcode.IMG_KEEP, Param.ofString(recordId))
                val resp = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                // Kotlin's String(ByteArray) decodes the reply bytes as UTF-8.
                Result.success(String(resp.data()))
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

    // Image and record operations that talk to the gateway over the shared connection.
    suspend fun imgUnkeep(recordId: String): Result<String> = withContext(Dispatchers.IO) {
        // Connecting happens before taking the lock, so a missing connection fails without waiting
        // on or holding opLock.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // withLock releases the mutex on every exit, including the early failure return and a
        // caught exception.
        opLock.withLock {
            // Any exception is passed to handleConnectionError and returned as a failure, never
            // rethrown.
            try {
                val req = Request.of(Opcode.IMG_UNKEEP, Param.ofString(recordId))
                val resp = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    // An ERROR status carries an ErrorResponse payload, which becomes a failed
                    // Result rather than a thrown exception.
                    return@withLock Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(String(resp.data(), Charsets.UTF_8))
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

    suspend fun imgRecords(kept: Boolean? = null): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                // A null kept sends the request with no parameter; true or false is sent as the
                // string "true" or "false".
                val req = if (kept == null) Request.of(Opcode.IMG_RECORDS)
                          else Request.of(Opcode.IMG_RECORDS, Param.ofString(kept.toString()))
                val resp: Response = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    return@withLock Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(String(resp.data(), Charsets.UTF_8))
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

    suspend fun listRecords(): Result<String> = sendSimple(Opcode.LIST_RECORDS)

    // The ingest-status, template-listing and transcription requests run over the shared
    // connection under a lock.
    suspend fun ingestStatus(documentId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // Only one request at a time uses the shared connection.
        opLock.withLock {
            try {
                val request = Request.of(Opcode.INGEST_STATUS, Param.ofString(documentId))
                val resp = conn.sendWithRefresh(request)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    // The success body is decoded as UTF-8 text.
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun listTemplates(): Result<String> = sendSimple(Opcode.LIST_TEMPLATES)

    suspend fun transcribe(
        filename: String,
        audioData: ByteArray,
        language: String? = null,
        translate: Boolean = false
    ): Result<String> = withContext(Dispatchers.IO) {
        // The connection is obtained before the lock, so a failed connect returns at once without
        // waiting on other requests.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val params = mutableListOf<Param>(Param.ofString(filename), Param.ofBinary(audioData))
                // Params are positional, so when only translate is set, a null language is sent as
                // an empty string to keep the bool in the fourth slot. With neither set, only
                // filename and audio are sent.
                if (language != null || translate) {
                    params.add(Param.ofString(language ?: ""))
                    params.add(Param.ofBool(translate))
                }
                val request = Request.of(Opcode.TRANSCRIBE, *params.toTypedArray())
                val resp = conn.sendWithRefresh(request)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    /** Send a simple request with no data payload, return the response data as UTF-8 string. */
    private suspend fun sendSimple(opcode: Opcode): Result<String> = withContext(Dispatchers.IO) {
        Log.d("GatewayRepository", "sendSimple($opcode) called")
        val conn = ensureConnected()

        if (conn == null) {
            Log.e("GatewayRepository", "sendSimple($opcode): No connection!")
            return@withContext Result.failure(Exception("Not connected"))
        }

        // Requests on the shared connection are serialized here, but the connection itself is obtained
        // before the lock is taken.
        opLock.withLock {
            try {
                Log.d("GatewayRepository", "sendSimple($opcode): Sending request...")

                // Send simple request
                val resp = conn.sendWithRefresh(Request.of(opcode))
                Log.d("GatewayRepository", "sendSimple($opcode): Response received, status=${resp.status()}")

                // An ERROR status carries an ErrorResponse payload instead of data, so it becomes a
                // failure carrying the friendlyMessage text.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Log.w("GatewayRepository", "sendSimple($opcode): Error response: [${err.code()}] ${err.message()}")
                    return@withLock Result.failure(Exception(GatewayRepository.friendlyMessage(err.code(), err.message())))
                }

                val data = resp.data().toString(Charsets.UTF_8)
                Log.d("GatewayRepository", "sendSimple($opcode): Success, data length=${data.length}")
                Result.success(data)
            } catch (e: Exception) {
                Log.e("GatewayRepository", "sendSimple($opcode): Exception: ${e.javaClass.simpleName}: ${e.message}", e)
                // Every exception goes to handleConnectionError and is returned as a failure, never
                // rethrown.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    /** Streaming variant — forwards the decoded chunks of a streamed response. */
    private fun streamingCall(request: Request): Flow<String> = callbackFlow {
        val conn = ensureConnected() ?: run {
            close(Exception("Not connected"))
            return@callbackFlow
        }
        // The lock is held for the whole stream, so every other call on this repository waits
        // until the stream finishes or fails.
        opLock.withLock {
            _isStreaming.value = true
            try {
                // UTF-8 multi-byte sequences may straddle chunk boundaries — hold back
                // an incomplete trailing sequence and prepend it to the next chunk.
                val utf8Decoder = Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                var remainder = ByteArray(0)
                var sawChunk = false
                val onChunk: (ByteArray) -> Unit = { raw ->
                    sawChunk = true
                    val buf = if (remainder.isNotEmpty()) remainder + raw else raw
                    remainder = ByteArray(0)
                    val tailLen = incompleteTrailingBytes(buf)
                    if (tailLen > 0) {
                        // Held-back tail; keep for next chunk
                        remainder = buf.copyOfRange(buf.size - tailLen, buf.size)
                    }
                    val ready = if (tailLen > 0) buf.copyOfRange(0, buf.size - tailLen) else buf
                    if (ready.isNotEmpty()) {
                        trySend(utf8Decoder.decode(ByteBuffer.wrap(ready)).toString())
                    }
                }
                var resp: Response = conn.stream(request, onChunk)
                // After the stream ends, a held-back tail can never be completed; decoding it with
                // REPLACE emits a replacement character instead of dropping it silently.
                if (remainder.isNotEmpty()) {
                    utf8Decoder.decode(ByteBuffer.wrap(remainder)).toString().also { trySend(it) }
                    remainder = ByteArray(0)
                }
                // Auth-roundtrip refresh only applies when we haven't yet streamed any
                // data — once chunks have been forwarded, the user has seen partial
                // output and a retry would duplicate it.
                if (!sawChunk && resp.status() == Status.ERROR) {
                    // An error response that cannot be parsed yields null here, so no retry is
                    // attempted.
                    val err = runCatching { ErrorResponse.unmarshal(resp) }.getOrNull()
                    if (err?.code() == ErrorCode.LOGIN_REQUIRED && conn.tryRefreshSession()) {
                        Log.i("GatewayRepository", "streamingCall: LOGIN_REQUIRED pre-chunk — refreshed, retrying")
                        resp = conn.stream(request, onChunk)
                        if (remainder.isNotEmpty()) {
                            utf8Decoder.decode(ByteBuffer.wrap(remainder)).toString().also { trySend(it) }
                            remainder = ByteArray(0)
                        }
                    }
                }
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    close(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    close()
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                close(e)
            } finally {
                _isStreaming.value = false
            }
        }
        // Every path above has already closed the channel, so this returns once the collector is
        // done; callbackFlow requires it.
        awaitClose()
    }.flowOn(Dispatchers.IO)

    /** If the byte buffer ends with an incomplete UTF-8 sequence, return its
     * length so the caller can hold it back; otherwise 0. */
    private fun incompleteTrailingBytes(data: ByteArray): Int {
        if (data.isEmpty()) return 0
        // Walk back at most 4 bytes looking for a leading UTF-8 byte
        val scanFrom = data.size - 1
        // Only the last four bytes are scanned, since no UTF-8 sequence is longer; for buffers
        // shorter than four bytes the scan stops at index 0.
        val scanTo = maxOf(0, scanFrom - 3)
        for (i in scanFrom downTo scanTo) {
            val b = data[i].toInt() and 0xFF
            when {
                (b and 0x80) == 0x00 -> return 0   // ASCII byte at this pos → no tail
                (b and 0xC0) == 0x80 -> continue   // continuation; keep looking
                else -> {
                    val need = when {
                        (b and 0xE0) == 0xC0 -> 2
                        (b and 0xF0) == 0xE0 -> 3
                        (b and 0xF8) == 0xF0 -> 4
                        else -> return 0
                    }
                    val have = scanFrom - i + 1
                    return if (have < need) have else 0
                }
            }
        }
        // Four continuation bytes in a row cannot end a valid sequence; they are passed on and the
        // decoder replaces them.
        return 0
    }

    private fun handleConnectionError(e: Exception) {
        Log.w("GatewayRepository", "handleConnectionError: ${e.javaClass.simpleName}: ${e.message}")
        // Other exception types leave the connection in place.
        if (e is ProtocolException || e is IOException) {
            Log.w("GatewayRepository", "Fatal connection error, clearing connection and starting reconnect loop")
            clearConnection()
            // This starts at most one reconnect loop at a time, and only when a host was set.
            if (activeHost != null && reconnectJob?.isActive != true) {
                startReconnectLoop()
            }
        }
    }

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
                if (!networkMonitor.isOnline.value) {
                    Log.i(TAG, "Reconnect parked — waiting for network")
                    _reconnectState.value = ReconnectState.WaitingForNetwork
                    // Suspends until the online flow emits true; the for loop below then starts
                    // again from attempt 1, so a network drop never uses up attempts.
                    awaitOnline()
                    Log.i(TAG, "Network restored — resuming reconnect from attempt 1")
                }

                // Burn through up to backoffs.size attempts, aborting if network drops mid-cycle
                for (attempt in backoffs.indices) {
                    // Leaving the cycle here falls through to the online check below, which is
                    // false, so the outer loop goes back to parking.
                    if (!networkMonitor.isOnline.value) {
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
                if (networkMonitor.isOnline.value) {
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
     * Suspends until the device loses connectivity (isOnline emits false).
     * The reconnect loop's backoff wait ends early on this change, while it is online.
     */
    private suspend fun waitForConnectionChange(): Boolean =
        networkMonitor.isOnline.first { online -> !online }

    /**
     * Suspends until the device has connectivity (isOnline emits true).
     */
    private suspend fun awaitOnline(): Boolean =
        networkMonitor.isOnline.first { online -> online }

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
                val response = conn.sendWithRefresh(request)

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

    // The two suspending calls below fetch agent task data over the gateway connection.
    suspend fun listAgentTasks(limit: Int): Result<String> = withContext(Dispatchers.IO) {
        // With no connection, this fails at once without taking opLock.
        val conn = ensureConnected()
            ?: return@withContext Result.failure(Exception("Not connected"))

        // Holding opLock across both send and reply stops other operations on the shared
        // connection from interleaving with this exchange.
        opLock.withLock {
            try {
                // A limit of zero or less sends the opcode with no limit parameter.
                val request = if (limit > 0) {
                    Request.of(Opcode.AGENT_LIST_TASKS, Param.ofInt32(limit))
                } else {
                    Request.of(Opcode.AGENT_LIST_TASKS)
                }
                val resp = conn.sendWithRefresh(request)

                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    // Returning from withContext inside withLock still releases opLock, because
                    // withLock unlocks in a finally block.
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(resp.data().toString(Charsets.UTF_8))
            } catch (e: Exception) {
                // Any exception here, including a failure to unmarshal the error response, goes
                // through handleConnectionError before it is returned as a failure.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun getAgentTaskDetail(taskId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected()
            ?: return@withContext Result.failure(Exception("Not connected"))

        opLock.withLock {
            try {
                val request = Request.of(Opcode.AGENT_TASK_DETAIL, Param.ofString(taskId))
                val resp = conn.sendWithRefresh(request)

                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(resp.data().toString(Charsets.UTF_8))
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun cancelAgentTask(taskId: String): Result<String> = withContext(Dispatchers.IO) {
        // The connection is obtained before locking, and a missing one fails at once instead of
        // waiting.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val resp = conn.sendWithRefresh(
                    Request.of(Opcode.AGENT_CANCEL_TASK, Param.ofString(taskId)))
                // An ERROR status carries an ErrorResponse body instead of the normal payload.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    // The success payload is read as UTF-8 text.
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // Any exception, not only I/O, goes through handleConnectionError before being
                // returned as a failure.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun deleteAgentTask(taskId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val resp = conn.sendWithRefresh(
                    Request.of(Opcode.AGENT_DELETE_TASK, Param.ofString(taskId)))
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(Unit)
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun createSession(title: String, initialMessage: String?): Result<String> = withContext(Dispatchers.IO) {
        // Returns a failure at once, without taking the lock, when no connection can be made.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val params = mutableListOf(Param.ofString(title))
                // A null initialMessage leaves out the second parameter, so the request carries
                // one string rather than an empty second one.
                if (initialMessage != null) params.add(Param.ofString(initialMessage))
                val request = Request.of(Opcode.SESSION_CREATE, *params.toTypedArray())
                val resp = conn.sendWithRefresh(request)
                // An ERROR status means the body holds an ErrorResponse. Its code and message
                // become the failure text.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // Any exception from sending or decoding is reported to handleConnectionError and
                // returned as a failure instead of thrown. withLock still releases the lock.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun sendSessionMessage(sessionId: String, content: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val request = Request.of(Opcode.SESSION_MESSAGE, Param.ofString(sessionId), Param.ofString(content))
                val resp = conn.sendWithRefresh(request)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    // Session listing and session detail requests, which run under the operation lock
    // and report failures as Result values.
    suspend fun listSessions(limit: Int): Result<String> = withContext(Dispatchers.IO) {
        // Connecting happens before the lock is taken; if no connection is available, the call
        // fails without waiting on the lock.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                // A zero or negative limit sends the request with no limit parameter at all.
                val request = if (limit > 0) {
                    Request.of(Opcode.SESSION_LIST, Param.ofInt32(limit))
                } else {
                    Request.of(Opcode.SESSION_LIST)
                }
                val resp = conn.sendWithRefresh(request)
                // An error status carries an encoded ErrorResponse, not payload text.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun getSessionDetail(sessionId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val request = Request.of(Opcode.SESSION_DETAIL, Param.ofString(sessionId))
                val resp = conn.sendWithRefresh(request)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    // Session-end and summary operations run on the IO dispatcher under the operation lock.
    suspend fun endSession(sessionId: String): Result<String> = withContext(Dispatchers.IO) {
        // The connection is obtained before the lock and outside the try, so a failed connect
        // returns "Not connected" without calling handleConnectionError.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // Only one request runs at a time across endSession and summarize; a second caller
        // suspends here until the first finishes.
        opLock.withLock {
            try {
                val req = Request.of(Opcode.SESSION_END, Param.ofString(sessionId))
                val resp = conn.sendWithRefresh(req)
                // An ERROR status carries an ErrorResponse payload, not text.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    // Malformed UTF-8 bytes become replacement characters rather than throwing.
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun summarize(text: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(Opcode.SUMMARIZE, Param.ofString(text))
                val resp = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun deleteAllAgentTasks(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // A failed listing ends the whole call with that failure, before any task is deleted.
            val listJson  = listAgentTasks(1000).getOrElse { return@withContext Result.failure(it) }
            val tasks     = org.json.JSONArray(listJson)
            var successCount = 0
            for (i in 0 until tasks.length()) {
                val id = tasks.getJSONObject(i).getString("id")
                // A failed delete is skipped, not retried, so the count can be lower than the
                // number listed.
                deleteAgentTask(id).onSuccess { successCount++ }
            }
            // Counts only the deletes that succeeded.
            Result.success(successCount)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Parses authentication response from capabilities string.
     */
    private fun parseAuthResponse(capsString: String): AuthInfo {
        return try {
            val trimmed = capsString.trim()
            
            // The first non-blank character picks the format. Anything other than '[' or '{' is
            // read as a comma-separated list.
            when {
                trimmed.startsWith("[") -> {
                    // JSON array of strings
                    val jsonArray = org.json.JSONArray(trimmed)
                    val capabilities = (0 until jsonArray.length()).map { jsonArray.getString(it) }
                    AuthInfo(capabilities, null)
                }
                trimmed.startsWith("{") -> {
                    // JSON object with capabilities, scope, email, refresh token and frontend URL
                    val jsonObj = org.json.JSONObject(trimmed)
                    val capsJson = jsonObj.optJSONArray("capabilities")
                    val caps = if (capsJson != null) {
                        (0 until capsJson.length()).map { capsJson.getString(it) }
                    } else {
                        emptyList()
                    }
                    val scope = if (jsonObj.has("scope")) jsonObj.getString("scope") else null
                    // An empty "email" becomes null, so callers never see a blank address.
                    val email = if (jsonObj.has("email")) jsonObj.optString("email").ifEmpty { null } else null
                    val refreshToken = jsonObj.optString("refreshToken", "").ifEmpty { null }
                    val frontendUrl = jsonObj.optString("frontendUrl", "").ifEmpty { null }
                    AuthInfo(caps, scope, email, refreshToken, frontendUrl)
                }
                else -> {
                    // Comma-separated list of strings
                    val capabilities = trimmed
                        .split(",")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                    AuthInfo(capabilities, null)
                }
            }
        } catch (e: Exception) {
            AuthInfo(emptyList(), null)
        }
    }

    /**
     * Sends a request; if the gateway reports LOGIN_REQUIRED, tries to refresh the session
     * using the stored refresh token and retries once. Otherwise the first response is returned.
     */
    @Throws(ProtocolException::class, IOException::class)
    private suspend fun GatewayConnection.sendWithRefresh(req: Request): Response {
        val resp = send(req)
        if (resp.status() != Status.ERROR) return resp
        // A body that cannot be read as an error is returned as it is, with no refresh.
        val err = try { ErrorResponse.unmarshal(resp) } catch (_: Exception) { return resp }
        if (err.code() != ErrorCode.LOGIN_REQUIRED) return resp

        if (tryRefreshSession()) {
            // The retry is sent once, and its response is returned as is. A second LOGIN_REQUIRED
            // does not start another refresh, so this cannot loop.
            return send(req)
        }
        return resp
    }

    /**
     * Exchanges the stored refresh token for a new session. A returned refresh token is stored
     * (with a clock-skew check). Returns true on success; if no token is stored or the gateway
     * rejects it, switches to NeedsLogin (clearing a rejected token) and returns false.
     */
    private suspend fun GatewayConnection.tryRefreshSession(): Boolean {
        val storedToken = secureStorage.getRefreshToken()
        if (storedToken.isNullOrEmpty()) {
            Log.i("GatewayRepository", "tryRefreshSession: no stored refresh token — NeedsLogin")
            _isLoggedIn.value = false
            _authState.value = AuthState.NeedsLogin(_userEmail.value)
            return false
        }
        Log.i("GatewayRepository", "tryRefreshSession: attempting refresh")

        val refreshReq = Request.of(
            Opcode.REFRESH_TOKEN,
            Param.ofString(storedToken)
        )
        val refreshResp = try {
            send(refreshReq)
        } catch (e: Exception) {
            Log.w("GatewayRepository", "tryRefreshSession: refresh send failed: ${e.message}")
            return false
        }

        if (refreshResp.status() == Status.ERROR) {
            // Server rejected the refresh token: drop it and switch the UI to NeedsLogin.
            val errCode = try { ErrorResponse.unmarshal(refreshResp).code() } catch (_: Exception) { null }
            Log.w("GatewayRepository", "tryRefreshSession: refresh rejected ($errCode)")
            // Only a rejection clears the token. A failed send above does not.
            secureStorage.clearRefreshToken()
            _isLoggedIn.value = false
            _authState.value = AuthState.NeedsLogin(_userEmail.value)
            return false
        }

        try {
            val json = String(refreshResp.data(), Charsets.UTF_8)
            val obj = org.json.JSONObject(json)
            val newRefresh = obj.optString("refreshToken", "")
            if (newRefresh.isNotEmpty()) {
                // The new token is stored before the skew check runs.
                secureStorage.saveRefreshToken(newRefresh)
                checkClockSkew(newRefresh)
            }
            val refreshEmail = obj.optString("email", "")
            if (refreshEmail.isNotEmpty()) _userEmail.value = refreshEmail
        } catch (e: Exception) {
            Log.w("GatewayRepository", "tryRefreshSession: failed to parse refresh response (${e.message})")
        }
        _isLoggedIn.value = true
        _authState.value = AuthState.LoggedIn
        Log.i("GatewayRepository", "tryRefreshSession: ok")
        return true
    }

    // The language-list and text-translation operations run on the IO dispatcher
    // under the operation lock.
    suspend fun getTranslateLanguages(): Result<String> = withContext(Dispatchers.IO) {
        // The connection is fetched before locking; null fails without sending anything.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(Opcode.TRANSLATE_LANGUAGES)
                val resp = conn.sendWithRefresh(req)
                // Only ERROR means failure; any other status is decoded as UTF-8 text.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // Any exception, including a failed error decode, is reported here and returned,
                // never thrown.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun translate(text: String, source: String, target: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                // Parameters go as text, source, target.
                val req = Request.of(Opcode.TRANSLATE, Param.ofString(text), Param.ofString(source), Param.ofString(target))
                val resp = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    internal data class AuthInfo(
        val caps: List<String>,
        val scope: String?,
        val email: String? = null,
        val refreshToken: String? = null,
        val frontendUrl: String? = null
    )

    private data class SessionState(val date: String, val counter: Int)

    companion object {
        /**
         * Derives a user-friendly error message based on [ErrorCode] and contextual hints in [rawMessage].
         *
         * @param code The [ErrorCode] received from the gateway.
         * @param rawMessage The human-readable error string provided by the gateway.
         * @return A user-facing error string.
         */
        fun friendlyMessage(code: ErrorCode, rawMessage: String): String = when (code) {
            ErrorCode.LOGIN_REQUIRED -> "Session expired. Please log in again."
            ErrorCode.AUTH_FAILED -> when {
                // Case-sensitive match. Any other auth failure text is reported as a permission
                // problem.
                rawMessage.contains("login failed") -> "Invalid email or password."
                else -> "You don't have permission for this operation."
            }
            ErrorCode.BACKEND_UNREACHABLE -> when {
                // Checks run top to bottom and match case-sensitively. A message containing both
                // "connection refused" and "timeout" gets the refused wording.
                rawMessage.contains("connection refused") ->
                    "Backend server is not running. Please ensure the server is started."
                rawMessage.contains("no such host") ->
                    "Backend server address could not be resolved. Check gateway configuration."
                rawMessage.contains("timeout") || rawMessage.contains("deadline") ->
                    "Backend server is not responding. It may be overloaded or starting up."
                rawMessage.contains("health check") ->
                    "Backend server is currently unavailable. The gateway will reconnect automatically."
                else ->
                    "Cannot reach the backend server. Check that the server is running."
            }
            ErrorCode.RATE_LIMITED -> "Too many requests. Please wait and try again."
            ErrorCode.SERVER_BUSY -> "Server is busy. Please try again."
            ErrorCode.CONNECTION_LIMIT -> "Connection limit reached. Disconnect another device."
            ErrorCode.BACKEND_ERROR -> {
                // Takes the first "HTTP " followed by three digits, so "HTTP 503 Service
                // Unavailable" appends " (503)"; with no such match no suffix is added.
                val httpCode = Regex("HTTP (\\d{3})").find(rawMessage)?.groupValues?.get(1)
                when {
                    // The prefix test is separate from the regex, so "HTTP 5" text still gets the
                    // server-error wording even when no code is appended.
                    rawMessage.contains("HTTP 5") ->
                        "Server error. Please try again later." + (httpCode?.let { " ($it)" } ?: "")
                    rawMessage.contains("HTTP 4") ->
                        "Request failed." + (httpCode?.let { " ($it)" } ?: "")
                    else ->
                        "Request failed. Please try again." + (httpCode?.let { " ($it)" } ?: "")
                }
            }
            else -> rawMessage
        }
    }
}
