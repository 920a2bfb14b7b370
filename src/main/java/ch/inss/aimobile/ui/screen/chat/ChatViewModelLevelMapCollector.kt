package ch.inss.aimobile.ui.screen.chat

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelLevelMapCollector(private val downstream: FlowCollector<Float>) : FlowCollector<Number> {
    /**
     * The value is truncated before dividing, so 57.9 becomes 5.7f.
     */
    override suspend fun emit(value: Number) =
        downstream.emit(value.toInt() / 10f)
}
