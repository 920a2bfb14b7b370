package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class GatewayRepository {
    private val opLock = Mutex()

    /**
     * Sync chat history to gateway.
     * Serialized via opLock.
     */
    suspend fun syncHistory(sessionsJson: String): Result<String> = withContext(Dispatchers.IO) {
        // The connection is checked before taking opLock, so an unconnected call fails at once
        // instead of waiting behind another sync.
        val conn = ensureConnected() ?: return@withContext Result.failure(Exception("Not connected"))
        opLock.withLock {
            try {
                val request = Request.of(Opcode.SYNC_HISTORY, Param.ofString(sessionsJson))
                val resp = conn.sendWithRefresh(request)
                // Any status other than ERROR counts as success, and its bytes are read as UTF-8.
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(String(resp.data(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // Every exception, including a failed ErrorResponse decode, goes to
                // handleConnectionError and is returned as a failure, never thrown.
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    suspend fun health(): Result<String> = sendSimple(Opcode.HEALTH)

    suspend fun imgHealth(): Result<String> = sendSimple(Opcode.IMG_HEALTH)

    suspend fun ping(): Result<String> = sendSimple(Opcode.PING)

    fun chat(message: String, sessionId: String? = null): Flow<String> {
        // The message is always first; the session id is appended only when given.
        val params = mutableListOf(Param.ofString(message))
        if (sessionId != null) params.add(Param.ofString(sessionId))
        val request = Request.of(Opcode.CHAT, *params.toTypedArray())
        return streamingCall(request)
    }

    // Parameters are positional: filter list and filter mode are sent as placeholders
    // whenever a later parameter (the session id) is present.
    fun askDocs(message: String, filterList: String? = null, filterOr: Boolean? = null,
                sessionId: String? = null): Flow<String> {
        val params = mutableListOf(Param.ofString(message))
        // Example: askDocs("q", sessionId = "s") sends "q", "", false, "s"; with no filters and no
        // session it sends only "q".
        if (filterList != null || sessionId != null) params.add(Param.ofString(filterList ?: ""))
        if (filterOr != null || sessionId != null) params.add(Param.ofBool(filterOr ?: false))
        if (sessionId != null) params.add(Param.ofString(sessionId))
        val request = Request.of(Opcode.ASK_DOCS, *params.toTypedArray())
        return streamingCall(request)
    }

    fun askDev(message: String, sessionId: String? = null): Flow<String> {
        val params = mutableListOf(Param.ofString(message))
        if (sessionId != null) params.add(Param.ofString(sessionId))
        val request = Request.of(Opcode.ASK_DEV, *params.toTypedArray())
        return streamingCall(request)
    }

}
