package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Response
import ch.inss.gatewayprotocol.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

// Image and record operations that talk to the gateway over the shared connection.
// Members used here but declared elsewhere in this class:
//   suspend fun ensureConnected(): GatewayConnection?
//   private suspend fun sendSimple(opcode: Opcode): Result<String>
//   fun handleConnectionError(e: Exception)
//   suspend fun GatewayConnection.sendWithRefresh(request: Request): Response
//   companion object { fun friendlyMessage(code: ErrorCode, message: String): String }
class GatewayRepository {

    private val opLock = Mutex()  // serialises requests on the shared connection

    suspend fun imgUnkeep(recordId: String): Result<String> = withContext(Dispatchers.IO) {
        // Connecting happens before taking the lock, so a missing connection fails without waiting
        // on or holding opLock.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // withLock releases the mutex on every exit, including the early failure return and a
        // caught exception.
        opLock.withLock {
            // Any exception is passed to handleConnectionError and returned as a failure, never
            // rethrown.
            try {
                val req = Request.of(Opcode.IMG_UNKEEP, Param.ofString(recordId))
                val resp = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    // An ERROR status carries an ErrorResponse payload, which becomes a failed
                    // Result rather than a thrown exception.
                    return@withLock Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(String(resp.data(), Charsets.UTF_8))
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

    suspend fun imgRecords(kept: Boolean? = null): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                // A null kept sends the request with no parameter; true or false is sent as the
                // string "true" or "false".
                val req = if (kept == null) Request.of(Opcode.IMG_RECORDS)
                          else Request.of(Opcode.IMG_RECORDS, Param.ofString(kept.toString()))
                val resp: Response = conn.sendWithRefresh(req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    return@withLock Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(String(resp.data(), Charsets.UTF_8))
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

    suspend fun listRecords(): Result<String> = sendSimple(Opcode.LIST_RECORDS)

}
