package ch.inss.aimobile.ui.screen.settings

import ch.inss.aimobile.data.repository.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits true only while the upstream state is CONNECTED, false otherwise.
 */
internal class ConnectedFlow(
    private val upstream: Flow<ConnectionState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ConnectedFlowCollector(collector))
    }
}
