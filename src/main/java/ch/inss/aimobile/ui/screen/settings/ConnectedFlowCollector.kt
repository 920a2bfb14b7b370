package ch.inss.aimobile.ui.screen.settings

import ch.inss.aimobile.data.repository.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Every other state emits false, and repeated states each emit again.
        downstream.emit(value == ConnectionState.CONNECTED)
    }
}
