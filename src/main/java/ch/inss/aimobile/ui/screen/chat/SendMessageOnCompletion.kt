package ch.inss.aimobile.ui.screen.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

internal class SendMessageOnCompletion(private val viewModel: ChatViewModel) {
    suspend operator fun invoke(collector: FlowCollector<String>, cause: Throwable?) {
        val viewModel = viewModel
        viewModel._isStreaming.value = false
        viewModel.updateLastAssistantMessage(false, viewModel.streamHadError)
        // Speech runs in its own viewModelScope coroutine, so completion doesn't wait for it;
        // errors and empty replies are never spoken.
        if (!viewModel.streamHadError && viewModel.currentAssistantContent.isNotEmpty())
            viewModel.viewModelScope.launch { SendMessageTtsSpeaker(viewModel).speak(this) }
    }
}
