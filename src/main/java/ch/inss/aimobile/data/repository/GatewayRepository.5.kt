package ch.inss.aimobile.data.repository

import android.content.Context
import ch.inss.gatewayprotocol.ErrorCode
import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Response
import ch.inss.gatewayprotocol.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatewayRepository(
    private val serverPrefs: ServerPreferences,
    context: Context,
) {
    // Named connection refs (for public keys) — reused across reconnects
    private var aiConnectorRef: String? = null
    private var transcoderRef: String? = null
    private var mcpRef: String? = null

    private val connectionTimeout = 10_000

    /** Backoff delay (ms) — doubles each attempt, capped at MAX_BACKOFF_MS. */
    private var backoffMs: Long = INITIAL_BACKOFF_MS

    /** Serializes requests sent over the gateway connection. */
    private val opLock = Mutex()

    private val encryptedPrefs = SecureStorage(context)
    private var masterKeypair: String? = null
    private var linkedKeypair: String? = null
    private val linkedKeypairId = ServerPreferences.LINKED_KEYPAIR_ID
    private val sessionChallengeKey = ServerPreferences.STATIC_SESSION_CHALLENGE_KEY

    /** IIC connection — lazily created, reused across commands. */
    private var connection: IicConnection? = null

    /** Global connection coordinator — prevents overlapping connection attempts. */
    private val connectionMgr = ConnectionManager

    /** Gateway protocol connection (nextgen path). */
    private var gatewayConnection: GatewayConnection? = null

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
    companion object {
        /** Map technical backend error to user-friendly message. */
        fun friendlyMessage(code: ErrorCode, rawMsg: String): String {
            val m = rawMsg.lowercase()
            // The first matching branch wins. Matching ignores case, and the code argument is not
            // used. "rcoder" also matches "transcoder". API and backend errors pass the raw text
            // through.
            return when {
                "no public key for target identity" in m -> "Service unavailable. Please try again later."
                "no public key" in m -> "Service unavailable. Please try again later."
                "api error" in m || "backend returned" in m -> "$rawMsg"
                "transcoder" in m || "rcoder" in m || "mcp" in m -> "Service temporarily unavailable. Please try again later."
                "timeout" in m || "time out" in m -> "Request timed out. Please try again later."
                "ai is currently disabled" in m || "feature.ai.off" in m -> "AI is currently disabled. Enable it in Settings."
                "user id not" in m || "userid not" in m -> "Authentication failed. Please try again later."
                "not linked" in m || "verify key" in m || "not registered" in m -> "Connection not available. Check your server settings."
                else -> "Something went wrong. Please try again later."
            }
        }
    }
}
