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

// The language-list and text-translation operations run on the IO dispatcher
// under the operation lock.
class GatewayRepository {

    /**
     * Each call holds this lock through its send and reply, so this repository never has two
     * requests in flight.
     */
    private val opLock = Mutex()

    suspend fun getTranslateLanguages(): Result<String> = withContext(Dispatchers.IO) {
        // The connection is fetched before locking; null fails without sending anything.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val req = Request.of(Opcode.TRANSLATE_LANGUAGES)
                val resp = conn.sendWithRefresh(req)
                // Only ERROR means failure; any other status is decoded as UTF-8 text.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // Any exception, including a failed error decode, is reported here and returned,
                // never thrown.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun translate(text: String, source: String, target: String): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                // Parameters go as text, source, target.
                val req = Request.of(Opcode.TRANSLATE, Param.ofString(text), Param.ofString(source), Param.ofString(target))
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
