package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Response
import ch.inss.gatewayprotocol.Status
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Session listing and session detail requests, which run under the operation lock
// and report failures as Result values.
// Members used here that are declared elsewhere in the class:
//   suspend fun ensureConnected(): GatewayConnection?
//   fun handleConnectionError(e: Exception)
//   suspend fun GatewayConnection.sendWithRefresh(request: Request): Response
//   companion object Companion (provides friendlyMessage(code: ErrorCode, message: String))
class GatewayRepository {
    /**
     * Holds one request at a time on the shared connection, so responses cannot interleave.
     */
    private val opLock = Mutex()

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

    companion object
}
