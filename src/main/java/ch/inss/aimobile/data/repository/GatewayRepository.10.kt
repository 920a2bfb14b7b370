package ch.inss.aimobile.data.repository

import android.util.Log
import ch.inss.gatewayprotocol.ErrorCode
import ch.inss.gatewayprotocol.ErrorResponse
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.ProtocolException
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Response
import ch.inss.gatewayprotocol.Status
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatewayRepository {
    @Volatile private var activeHost: String? = null

    // Running reconnect loop, if any.
    @Volatile private var reconnectJob: Job? = null

    private val opLock = Mutex()

    private val _isStreaming = MutableStateFlow(false)

    /** Sends a single op on the IO dispatcher and returns the response data as a string. */
    private suspend fun sendSimple(opcode: Opcode): Result<String> = withContext(Dispatchers.IO) {
        // Holding the lock across the retry keeps other calls from using the connection between
        // the refresh and the repeated request.
        opLock.withLock {
            try {
                val conn = ensureConnected() ?: return@withLock Result.failure(Exception("Not connected"))
                var resp = conn.send(Request(opcode))
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    // The refresh-and-retry happens at most once; if the retry also fails, the
                    // check below reports its error.
                    if (err.code() == ErrorCode.LOGIN_REQUIRED && tryRefreshSession(conn)) {
                        Log.i("GatewayRepository", "sendSimple: LOGIN_REQUIRED — refreshed session, retrying $opcode")
                        resp = conn.send(Request(opcode))
                    }
                }
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    Result.failure(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    Result.success(resp.dataAsString())
                }
            } catch (e: Exception) {
                Log.e("GatewayRepository", "sendSimple($opcode) exception", e)
                handleConnectionError(e)
                Result.failure(e)
            }
        }
    }

    /** Streaming variant — forwards the decoded chunks of a streamed response. */
    private fun streamingCall(request: Request): Flow<String> = callbackFlow {
        // The lock is held for the whole stream, so every other call on this repository waits
        // until the stream finishes or fails.
        opLock.withLock {
            val conn = ensureConnected() ?: run {
                close(Exception("Not connected"))
                return@withLock
            }
            _isStreaming.value = true
            try {
                // UTF-8 multi-byte sequences may straddle chunk boundaries — hold back
                // an incomplete trailing sequence and prepend it to the next chunk.
                val utf8Decoder = Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                var remainder = ByteArray(0)
                var sawChunk = false
                val onChunk: (ByteArray) -> Unit = { raw ->
                    sawChunk = true
                    val buf = if (remainder.isNotEmpty()) remainder + raw else raw
                    remainder = ByteArray(0)
                    val tailLen = incompleteTrailingBytes(buf)
                    if (tailLen > 0) {
                        // Held-back tail; keep for next chunk
                        remainder = buf.copyOfRange(buf.size - tailLen, buf.size)
                    }
                    val ready = if (tailLen > 0) buf.copyOfRange(0, buf.size - tailLen) else buf
                    if (ready.isNotEmpty()) {
                        trySend(utf8Decoder.decode(ByteBuffer.wrap(ready)).toString())
                    }
                }
                var resp: Response = conn.stream(request, onChunk)
                // After the stream ends, a held-back tail can never be completed; decoding it with
                // REPLACE emits a replacement character instead of dropping it silently.
                if (remainder.isNotEmpty()) {
                    utf8Decoder.decode(ByteBuffer.wrap(remainder)).toString().also { trySend(it) }
                    remainder = ByteArray(0)
                }
                // Auth-roundtrip refresh only applies when we haven't yet streamed any
                // data — once chunks have been forwarded, the user has seen partial
                // output and a retry would duplicate it.
                if (!sawChunk && resp.status() == Status.ERROR) {
                    // An error response that cannot be parsed yields null here, so no retry is
                    // attempted.
                    val err = runCatching { ErrorResponse.unmarshal(resp) }.getOrNull()
                    if (err?.code() == ErrorCode.LOGIN_REQUIRED && tryRefreshSession(conn)) {
                        Log.i("GatewayRepository", "streamingCall: LOGIN_REQUIRED pre-chunk — refreshed, retrying")
                        resp = conn.stream(request, onChunk)
                        if (remainder.isNotEmpty()) {
                            utf8Decoder.decode(ByteBuffer.wrap(remainder)).toString().also { trySend(it) }
                            remainder = ByteArray(0)
                        }
                    }
                }
                if (resp.status() == Status.ERROR) {
                    val err = ErrorResponse.unmarshal(resp)
                    close(Exception(friendlyMessage(err.code(), err.message())))
                } else {
                    close()
                }
            } catch (e: Exception) {
                handleConnectionError(e)
                close(e)
            } finally {
                _isStreaming.value = false
            }
        }
        // Every path above has already closed the channel, so this returns once the collector is
        // done; callbackFlow requires it.
        awaitClose()
    }.flowOn(Dispatchers.IO)

    /** If the byte buffer ends with an incomplete UTF-8 sequence, return its
     * length so the caller can hold it back; otherwise 0. */
    private fun incompleteTrailingBytes(data: ByteArray): Int {
        if (data.isEmpty()) return 0
        // Walk back at most 4 bytes looking for a leading UTF-8 byte
        val scanFrom = data.size - 1
        // Only the last four bytes are scanned, since no UTF-8 sequence is longer; for buffers
        // shorter than four bytes the scan stops at index 0.
        val scanTo = maxOf(0, scanFrom - 3)
        for (i in scanFrom downTo scanTo) {
            val b = data[i].toInt() and 0xFF
            when {
                (b and 0x80) == 0x00 -> return 0   // ASCII byte at this pos → no tail
                (b and 0xC0) == 0x80 -> continue   // continuation; keep looking
                else -> {
                    val need = when {
                        (b and 0xE0) == 0xC0 -> 2
                        (b and 0xF0) == 0xE0 -> 3
                        (b and 0xF8) == 0xF0 -> 4
                        else -> return 0
                    }
                    val have = scanFrom - i + 1
                    return if (have < need) have else 0
                }
            }
        }
        // Four continuation bytes in a row cannot end a valid sequence; they are passed on and the
        // decoder replaces them.
        return 0
    }

    private fun handleConnectionError(e: Exception) {
        Log.w("GatewayRepository", "handleConnectionError: ${e.javaClass.simpleName}: ${e.message}")
        // Other exception types leave the connection in place.
        if (e is ProtocolException || e is IOException) {
            Log.w("GatewayRepository", "Fatal connection error, clearing connection and starting reconnect loop")
            clearConnection()
            // This starts at most one reconnect loop at a time, and only when a host was set.
            if (activeHost != null && reconnectJob?.isActive != true) {
                startReconnectLoop()
            }
        }
    }

}
