package ch.inss.aimobile.data.repository

import ch.inss.gatewayprotocol.GatewayConnection

/**
 * Probe whether the server at [host]:[port] supports TLS.
 */
suspend fun GatewayRepository.probeTls(host: String, port: Int): Boolean {
    // Not wrapped in try, so anything the probe throws reaches the caller.
    return GatewayConnection.probeTls(host, port, 3000)
}
