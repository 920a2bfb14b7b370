package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part 15 of 20 of the GatewayRepository class. This part holds the
// session operations that create a session and send a message to one, run under the
// connection lock. It uses these members declared in the other parts:
// suspend fun ensureConnected(): GatewayConnection?
// fun handleConnectionError(e: Exception)
// suspend fun GatewayConnection.sendWithRefresh(request: Request): Response
// companion object with fun friendlyMessage(code: ErrorCode, message: String): String
class GatewayRepository(
) {

    /**
     * Held around each send so that only one request from this repository is in flight and
     * answered at a time. Connecting happens before the lock is taken.
     */
    private val opLock = Mutex()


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

}
