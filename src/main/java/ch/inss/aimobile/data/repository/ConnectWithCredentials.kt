package ch.inss.aimobile.data.repository

import android.util.Log

import ch.inss.gatewayprotocol.GatewayConnection

/**
 * Perform a blocking socket handshake with email/password authentication.
 *
 * Stores the connection and saves the credentials.
 */
suspend fun GatewayRepository.connectWithCredentials(host: String, port: Int, email: String, useTls: Boolean, password: String): Result<List<String>> {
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
