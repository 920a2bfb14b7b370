package ch.inss.aimobile.ui.screen.chat

import ch.inss.aimobile.data.audio.VoiceInputState
import kotlinx.coroutines.CoroutineScope

internal class SendMessageTtsSpeaker(private val viewModel: ChatViewModel) {
    suspend fun speak(scope: CoroutineScope) {
        val viewModel = viewModel
        if (!viewModel.settingsRepository.isTtsEnabled()) return
        viewModel._isTtsSpeaking.value = true
        val fullText = viewModel.currentAssistantContent.toString()
        // Texts over 500 characters are summarized first; a failed summary falls back to the full
        // text.
        val spoken = if (fullText.length > 500)
            viewModel.gatewayRepository.summarize(fullText).getOrDefault(fullText)
        else fullText
        // If the user is recording or transcribing, hold the text instead of speaking it now.
        if (viewModel.voice.state.value == VoiceInputState.RECORDING ||
            viewModel.voice.state.value == VoiceInputState.TRANSCRIBING
        ) {
            // The text is only held, not played, so the speaking flag is cleared.
            viewModel._isTtsSpeaking.value = false
            viewModel.pendingTtsText = spoken
        } else {
            viewModel.speakTts(spoken)
        }
    }
}
