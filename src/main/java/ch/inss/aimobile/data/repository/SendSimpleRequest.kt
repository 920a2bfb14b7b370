package ch.inss.aimobile.data.repository

import android.util.Log
import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Send a simple request with no data payload, return the response data as UTF-8 string. */
internal suspend fun GatewayRepository.sendSimple(opcode: Opcode): Result<String> = withContext(Dispatchers.IO) {
    Log.d("GatewayRepository", "sendSimple($opcode) called")
    val conn = ensureConnected()

    if (conn == null) {
        Log.e("GatewayRepository", "sendSimple($opcode): No connection!")
        return@withContext Result.failure(Exception("Not connected"))
    }

    // Requests on the shared connection are serialized here, but the connection itself is obtained
    // before the lock is taken.
    opLock.withLock {
        try {
            Log.d("GatewayRepository", "sendSimple($opcode): Sending request...")

            // Send simple request
            val resp = sendWithRefresh(conn, Request.of(opcode))
            Log.d("GatewayRepository", "sendSimple($opcode): Response received, status=${resp.status()}")

            // An ERROR status carries an ErrorResponse payload instead of data, so it becomes a
            // failure carrying the friendlyMessage text.
            if (resp.status() == Status.ERROR) {
                val err = ErrorResponse.unmarshal(resp)
                Log.w("GatewayRepository", "sendSimple($opcode): Error response: [${err.code()}] ${err.message()}")
                return@withLock Result.failure(Exception(GatewayRepository.friendlyMessage(err.code(), err.message())))
            }

            val data = resp.data().toString(Charsets.UTF_8)
            Log.d("GatewayRepository", "sendSimple($opcode): Success, data length=${data.length}")
            Result.success(data)
        } catch (e: Exception) {
            Log.e("GatewayRepository", "sendSimple($opcode): Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // Every exception goes to handleConnectionError and is returned as a failure, never
            // rethrown.
            handleConnectionError(e)
            Result.failure(e)
        }
    }
}
