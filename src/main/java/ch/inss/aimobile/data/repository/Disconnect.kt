package ch.inss.aimobile.data.repository

import android.util.Log

import ch.inss.gatewayprotocol.GatewayConnection

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Disconnect body, parameterised on the live connection.
 *
 * Contract:
 *   - Sends LOGOUT within a 2s budget.
 *   - Always closes the socket regardless of LOGOUT ack.
 *   - On failure to ack: queues `pendingLogoutEmail` for a later retry.
 *   - On a successful ack: clears any queued retry.
 */
internal suspend fun GatewayRepository.disconnect(liveConn: GatewayConnection?, emailAtDisconnect: String?) {
    if (liveConn == null) return
    // A timeout yields null, which counts as not acknowledged.
    val ok = withTimeoutOrNull(2_000) { logoutOk(liveConn) } ?: false
    // Close errors are ignored so the retry bookkeeping below still runs.
    try { liveConn.close() } catch (e: Throwable) {}
    // With no email nothing is queued, and an existing queued retry is left untouched.
    if (!ok && !emailAtDisconnect.isNullOrBlank()) {
        Log.w("GatewayRepository", "LOGOUT opcode did not complete at disconnect — queuing retry for $emailAtDisconnect")
        secureStorage.savePendingLogoutEmail(emailAtDisconnect)
    } else if (ok) {
        secureStorage.clearPendingLogoutEmail()
    }
}
