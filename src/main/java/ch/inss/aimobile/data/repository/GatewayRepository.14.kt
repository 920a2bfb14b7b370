package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatewayRepository {

    /**
     * Serializes operations on the shared connection so one request's reply is never read by
     * another; Mutex is not reentrant, so nothing called inside withLock may lock opLock again.
     */
    private val opLock = Mutex()

    suspend fun cancelAgentTask(taskId: String): Result<String> = withContext(Dispatchers.IO) {
        // The connection is obtained before locking, and a missing one fails at once instead of
        // waiting.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val resp = sendWithRefresh(conn,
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
                val resp = sendWithRefresh(conn,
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

}
