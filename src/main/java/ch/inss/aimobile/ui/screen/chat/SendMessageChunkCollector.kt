package ch.inss.aimobile.ui.screen.chat

import kotlinx.coroutines.flow.FlowCollector

class SendMessageChunkCollector(private val viewModel: ChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val viewModel = viewModel
        // Each chunk is appended to the shared buffer before the last assistant message updates.
        viewModel.currentAssistantContent.append(value)
        viewModel.updateLastAssistantMessage(true)
    }
}
