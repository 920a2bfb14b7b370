package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// The two suspending calls below fetch agent task data over the gateway connection.
// Members used here but declared elsewhere in the class:
//   suspend fun ensureConnected(): GatewayConnection?
//   fun handleConnectionError(e: Exception)
//   suspend fun GatewayConnection.sendWithRefresh(request: Request): Response
//   companion object with friendlyMessage(code: ErrorCode, message: String): String
class GatewayRepository {

    // Mutex to serialize all operations to GatewayConnection.
    internal val opLock = Mutex()

    suspend fun listAgentTasks(limit: Int): Result<String> = withContext(Dispatchers.IO) {
        // With no connection, this fails at once without taking opLock.
        val conn = ensureConnected()
            ?: return@withContext Result.failure(Exception("Not connected"))

        // Holding opLock across both send and reply stops other operations on the shared
        // connection from interleaving with this exchange.
        opLock.withLock {
            try {
                // A limit of zero or less sends the opcode with no limit parameter.
                val request = if (limit > 0) {
                    Request.of(Opcode.AGENT_LIST_TASKS, Param.ofInt32(limit))
                } else {
                    Request.of(Opcode.AGENT_LIST_TASKS)
                }
                val resp = conn.sendWithRefresh(request)

                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    // Returning from withContext inside withLock still releases opLock, because
                    // withLock unlocks in a finally block.
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(resp.data().toString(Charsets.UTF_8))
            } catch (e: Exception) {
                // Any exception here, including a failure to unmarshal the error response, goes
                // through handleConnectionError before it is returned as a failure.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun getAgentTaskDetail(taskId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected()
            ?: return@withContext Result.failure(Exception("Not connected"))

        opLock.withLock {
            try {
                val request = Request.of(Opcode.AGENT_TASK_DETAIL, Param.ofString(taskId))
                val resp = conn.sendWithRefresh(request)

                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(resp.data().toString(Charsets.UTF_8))
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }
}
