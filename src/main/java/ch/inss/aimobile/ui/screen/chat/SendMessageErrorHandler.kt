package ch.inss.aimobile.ui.screen.chat

import ch.inss.aimobile.data.model.PendingStreamRequest
import ch.inss.aimobile.data.repository.ReconnectState
import kotlinx.coroutines.flow.FlowCollector

internal class SendMessageErrorHandler(private val viewModel: ChatViewModel) {
    suspend operator fun invoke(collector: FlowCollector<String>, e: Throwable) {
        val viewModel = viewModel
        viewModel.streamHadError = true
        // Partial output is dropped, so the message shows only the error text.
        viewModel.currentAssistantContent.clear()
        val isConnLost = viewModel.gatewayRepository.reconnectState.value !is ReconnectState.Idle
        // Any non-Idle reconnect state counts as lost. With a message to resend, the request is
        // parked; otherwise, including an empty last message, the exception text shows.
        if (isConnLost && viewModel.lastSentMessage.isNotEmpty()) {
            viewModel._pendingStream.value = PendingStreamRequest(
                viewModel._mode.value,
                viewModel.lastSentMessage,
                viewModel._filterList.value.trim().ifEmpty { null },
                viewModel._filterOr.value
            )
            viewModel.currentAssistantContent.append("Connection lost. Tap ‘Resend’ when reconnected.")
        } else {
            viewModel.currentAssistantContent.append(e.message ?: "Stream error")
        }
    }
}
