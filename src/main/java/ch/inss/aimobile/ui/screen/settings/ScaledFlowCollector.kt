package ch.inss.aimobile.ui.screen.settings

import kotlinx.coroutines.flow.FlowCollector

internal class ScaledFlowCollector(
    private val downstream: FlowCollector<Float>,
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // Truncates to Int before dividing, so 25.7 becomes 25, then 2.5f.
        downstream.emit(value.toInt() / 10f)
    }
}
