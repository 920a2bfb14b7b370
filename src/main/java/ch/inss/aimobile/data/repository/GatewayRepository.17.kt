package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Session-end and summary operations run on the IO dispatcher under the operation lock.
class GatewayRepository {    
    private val opLock = Mutex()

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
}
