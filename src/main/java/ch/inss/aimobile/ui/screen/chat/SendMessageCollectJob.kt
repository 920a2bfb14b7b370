package ch.inss.aimobile.ui.screen.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion

internal class SendMessageCollectJob(
    private val flow: Flow<String>,
    private val viewModel: ChatViewModel,
) {
    suspend fun collect() {
        // Because catch sits before onCompletion, a handled error completes normally, after its
        // handler ran.
        flow
            .catch(SendMessageErrorHandler(viewModel)::invoke)
            .onCompletion(SendMessageOnCompletion(viewModel)::invoke)
            .collect(SendMessageChunkCollector(viewModel))
    }
}
