package ch.inss.aimobile.data.repository

import android.util.Log
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.util.JwtUtil
import ch.inss.aimobile.data.util.NetworkMonitor
import ch.inss.gatewayprotocol.GatewayConnection
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatewayRepository(
    private val appScope: CoroutineScope,
    private val secureStorage: SecureStorage,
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

    @Volatile private var activeToken: String? = null
    @Volatile private var connection: GatewayConnection? = null
    @Volatile private var activeHost: String? = null
    @Volatile private var activePort: Int = 0
    @Volatile private var activeTls: Boolean = false
    @Volatile private var activeMethod: String = "tcp"
    @Volatile private var reconnectJob: Job? = null
    // Time of the last operation, in epoch milliseconds
    @Volatile private var lastOpTime: Long = System.currentTimeMillis()
    private val STALE_CONNECTION_MS = 270_000L  // 4.5 min
    private val _reconnectState = MutableStateFlow<ReconnectState>(ReconnectState.Idle)
    val reconnectState: StateFlow<ReconnectState> = _reconnectState.asStateFlow()

    @Volatile private var activeEmail: String? = null
    // Serialises gateway operations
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

    private val _tokenScope  = MutableStateFlow<String?>(null)
    val tokenScope:  StateFlow<String?>       = _tokenScope.asStateFlow()

    private val _userEmail   = MutableStateFlow<String?>(null)
    val userEmail:   StateFlow<String?>       = _userEmail.asStateFlow()

    private val _frontendUrl = MutableStateFlow<String?>(null)
    val frontendUrl: StateFlow<String?>       = _frontendUrl.asStateFlow()

    private val _isLoggedIn  = MutableStateFlow(false)
    val isLoggedIn:  StateFlow<Boolean>       = _isLoggedIn.asStateFlow()

    private val _authState   = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState:   StateFlow<AuthState>     = _authState.asStateFlow()

    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean>       = _isStreaming.asStateFlow()

    private val _transportLabel = MutableStateFlow<String?>(null)
    val transportLabel: StateFlow<String?>    = _transportLabel.asStateFlow()

    private val _pendingLogoutRetry = MutableStateFlow<String?>(null)
    val pendingLogoutRetry: StateFlow<String?> = _pendingLogoutRetry.asStateFlow()

    /** Milliseconds of device clock minus server clock. Non-null when skew exceeds 15 minutes. */
    private val _clockSkewMs = MutableStateFlow<Long?>(null)
    val clockSkewMs: StateFlow<Long?> = _clockSkewMs.asStateFlow()
    fun acknowledgeClockSkew() { _clockSkewMs.value = null }

    private val LOGOUT_ON_DISCONNECT_TIMEOUT_MS = 2_000L

    init {
        // Keeps the connected flag in step with the connection state
        appScope.launch {
            // Runs for the lifetime of appScope, so `connected` mirrors only the CONNECTED state.
            _connectionState.collect { state ->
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

}
