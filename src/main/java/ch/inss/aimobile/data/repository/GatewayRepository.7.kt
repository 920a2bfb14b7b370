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

class GatewayRepository(
    private val credentialProvider: CredentialProvider
) {
    // Serializes gateway operations: only one request at a time.
    internal val opLock = Mutex()

    suspend fun imgView(filename: String, type: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        // The connection is obtained before waiting on opLock, so a queued call sends on the
        // connection it saw at entry.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // Returning from inside withLock still releases opLock, so the early error return cannot
        // leave the lock held.
        opLock.withLock {
            try {
                val req = Request.of(Opcode.IMG_VIEW, Param.ofString(filename), Param.ofString(type))
                val resp = sendWithRefresh(conn, req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    // A gateway-reported error becomes a failure without handleConnectionError;
                    // only thrown exceptions reach that handler.
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                Result.success(resp.data())
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

    suspend fun imgKeep(recordId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(Opcode.IMG_KEEP, Param.ofString(recordId))
                val resp = sendWithRefresh(conn, req)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    return@withContext Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                }
                // Kotlin's String(ByteArray) decodes the reply bytes as UTF-8.
                Result.success(String(resp.data()))
            } catch (e: Exception) { handleConnectionError(e); Result.failure(e) }
        }
    }

}
