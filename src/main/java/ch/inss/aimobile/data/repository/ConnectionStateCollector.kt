package ch.inss.aimobile.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes incoming [ConnectionState] values to the [ch.inss.aimobile.data.repository.GatewayRepository.connected] [StateFlow]
 * so the rest of the app can observe a simple boolean instead of the full enum.
 */
internal class ConnectionStateCollector(
    private val repository: GatewayRepository,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Only CONNECTED maps to true, so CONNECTING and ERROR both read as disconnected.
        repository._connected.value = value == ConnectionState.CONNECTED
    }
}
