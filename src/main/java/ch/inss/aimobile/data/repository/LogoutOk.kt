package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewayprotocol.Status

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the LOGOUT opcode and returns true unless the server responded with ERROR.
 * Any thrown exception but a cancellation ⇒ false (treated as "did not complete").
 */
internal suspend fun logoutOk(liveConn: GatewayConnection): Boolean = try {
    // send blocks, so it runs on the IO dispatcher.
    val response = withContext(Dispatchers.IO) {
        liveConn.send(Request.of(Opcode.LOGOUT))
    }
    // Any status other than ERROR counts as an acknowledged logout.
    response.status() != Status.ERROR
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    false
}
