package ch.inss.aimobile.ui.screen.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect re-collects the source and scales every value by one tenth.
 */
class ChatViewModelLevelMapFlow(private val source: Flow<Number>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) =
        source.collect(ChatViewModelLevelMapCollector(collector))
}
