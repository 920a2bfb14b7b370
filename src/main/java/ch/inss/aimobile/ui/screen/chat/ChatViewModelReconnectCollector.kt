package ch.inss.aimobile.ui.screen.chat

import ch.inss.aimobile.data.repository.ReconnectState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Observes reconnect state; calls [ChatViewModel.onReconnected] when the state
 * returns to Idle after having been non-idle.
 */
class ChatViewModelReconnectCollector(
    private val seenNonIdle: Ref.BooleanRef,
    private val viewModel: ChatViewModel,
) : FlowCollector<ReconnectState> {
    /**
     * Any non-Idle state sets the flag. An Idle that arrives while the flag is set fires
     * onReconnected once and clears it, so an initial Idle never fires it.
     */
    override suspend fun emit(value: ReconnectState) {
        val seenNonIdle = seenNonIdle
        val viewModel = viewModel
        if (value !is ReconnectState.Idle) {
            seenNonIdle.element = true
        } else if (seenNonIdle.element) {
            // Was disconnected, now Idle = fresh connection established.
            seenNonIdle.element = false
            viewModel.onReconnected()
        }
    }
}
