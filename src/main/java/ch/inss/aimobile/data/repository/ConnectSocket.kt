package ch.inss.aimobile.data.repository

import android.util.Log

import ch.inss.gatewayprotocol.GatewayConnection

/**
 * Perform a blocking socket handshake and store the resulting connection.
 */
suspend fun GatewayRepository.connect(host: String, port: Int, useTls: Boolean, token: String): Result<List<String>> {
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
