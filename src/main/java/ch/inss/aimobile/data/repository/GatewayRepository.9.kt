package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The ingest-status, template-listing and transcription requests run over the shared
// connection under a lock. The members they use from the rest of the class are:
//   suspend fun ensureConnected(): GatewayConnection?
//   private suspend fun sendSimple(opcode: Opcode): Result<String>
//   fun handleConnectionError(e: Exception)
//   suspend fun GatewayConnection.sendWithRefresh(request: Request): Response
//   companion object { fun friendlyMessage(code: ErrorCode, message: String): String }
class GatewayRepository {

    private val opLock = Mutex()

    suspend fun ingestStatus(documentId: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        // Only one request at a time uses the shared connection.
        opLock.withLock {
            try {
                val request = Request.of(Opcode.INGEST_STATUS, Param.ofString(documentId))
                val resp = conn.sendWithRefresh(request)
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    // The success body is decoded as UTF-8 text.
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun listTemplates(): Result<String> = sendSimple(Opcode.LIST_TEMPLATES)

    suspend fun transcribe(
        filename: String,
        audioData: ByteArray,
        language: String? = null,
        translate: Boolean = false
    ): Result<String> = withContext(Dispatchers.IO) {
        // The connection is obtained before the lock, so a failed connect returns at once without
        // waiting on other requests.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val params = mutableListOf<Param>(Param.ofString(filename), Param.ofBinary(audioData))
                // Params are positional, so when only translate is set, a null language is sent as
                // an empty string to keep the bool in the fourth slot. With neither set, only
                // filename and audio are sent.
                if (language != null || translate) {
                    params.add(Param.ofString(language ?: ""))
                    params.add(Param.ofBool(translate))
                }
                val request = Request.of(Opcode.TRANSCRIBE, *params.toTypedArray())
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
