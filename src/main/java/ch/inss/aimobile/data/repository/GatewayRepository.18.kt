package ch.inss.aimobile.data.repository

import android.util.Log
import ch.inss.aimobile.data.preferences.SecureStorage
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class GatewayRepository(
    private val secureStorage: SecureStorage
) {

    val caps: StateFlow<List<String>> = MutableStateFlow(emptyList())
    private val _userEmail = MutableStateFlow<String?>(null)
    val frontendUrl: StateFlow<String?> = MutableStateFlow(null)
    private val _isLoggedIn = MutableStateFlow(false)
    private val _authState = MutableStateFlow<AuthState>(AuthState.NeedsLogin(null))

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
            val oauthEmail = obj.optString("email", "")
            if (oauthEmail.isNotEmpty()) _userEmail.value = oauthEmail
        } catch (e: Exception) {
            Log.w("GatewayRepository", "tryRefreshSession: failed to parse refresh response (${e.message})")
        }
        _isLoggedIn.value = true
        _authState.value = AuthState.LoggedIn
        Log.i("GatewayRepository", "tryRefreshSession: ok")
        return true
    }
}
