package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Facade that manages the gateway connection lifecycle and provides
 * high-level request/response operations.
 */
class GatewayRepository {

    /**
     * Serializes operations so each request and its response are handled one at a time on the
     * shared connection.
     */
    private val opLock = Mutex()

    /**
     * Runs on Dispatchers.IO so the blocking network work stays off the caller's thread.
     */
    suspend fun uploadFile(
        filename: String,
        fileData: ByteArray,
        toVectorStore: Boolean,
    ): Result<String> = withContext(Dispatchers.IO) {
        // A null connection yields a failure result instead of an exception. The connection is
        // fetched before taking the lock, so a call that waits on the lock still uses the
        // connection it got earlier.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(
                    Opcode.UPLOAD_FILE,
                    Param.ofString(filename),
                    Param.ofBinary(fileData),
                    Param.ofBool(toVectorStore),
                )
                val resp = sendWithRefresh(conn, req)
                // Only an ERROR status is unmarshalled as an error. Any other status counts as
                // success, and its data is decoded as UTF-8 text.
                if (resp.status() == Status.ERROR) {
                    val errResp = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(errResp.code(), errResp.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // handleConnectionError sees the exception first, and the exception is then
                // returned as a failure result, so callers only deal with Result.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    /**
     * Same flow as uploadFile, with the prompt id as the only parameter.
     */
    suspend fun imgStatus(promptId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(Opcode.IMG_STATUS, Param.ofString(promptId))
                val resp = sendWithRefresh(conn, req)
                if (resp.status() == Status.ERROR) {
                    val errResp = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(errResp.code(), errResp.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            } // catch
        } // withLock
    } // withContext
}
