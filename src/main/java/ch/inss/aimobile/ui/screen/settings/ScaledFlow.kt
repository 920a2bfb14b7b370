package ch.inss.aimobile.ui.screen.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits each upstream number divided by ten as a Float.
 */
internal class ScaledFlow(
    private val upstream: Flow<Number>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(ScaledFlowCollector(collector))
    }
}
