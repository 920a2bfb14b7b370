package ch.inss.aimobile.data.repository

import android.content.Context
import android.util.Log
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

class GatewayRepository(private val context: Context) {

    private lateinit var secureStorage: SecureStorage

    // Op-level lock — ensures only one request/response cycle runs at a time
    // on the shared connection.
    private val opLock = Mutex()

    // The email of the user whose password is currently held in the keystore.
    @Volatile private var activeEmail: String? = null
    private val _userEmail = MutableStateFlow("")

    private val _isLoggedIn = MutableStateFlow(false)
    private val _authState  = MutableStateFlow<AuthState>(AuthState.Idle)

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
                    val resp = sendWithRefresh(conn, req)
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

}
