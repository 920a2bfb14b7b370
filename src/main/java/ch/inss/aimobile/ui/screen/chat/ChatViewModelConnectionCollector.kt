package ch.inss.aimobile.ui.screen.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelConnectionCollector(
    private val wasConnected: Ref.BooleanRef,
    private val viewModel: ChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val wasConnected = wasConnected
        val viewModel = viewModel
        // Only a true-to-false edge cancels jobs; a repeated false finds the flag already cleared.
        if (wasConnected.element && !value) {
            viewModel.cancelInFlightJobs()
        }
        wasConnected.element = value
    }
}
