package ch.inss.aimobile.ui.screen.image

import ch.inss.aimobile.data.repository.ReconnectState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ReconnectWatcher(
    private val seenNonIdle: Ref.BooleanRef,
    private val viewModel: ImageViewModel
) : FlowCollector<ReconnectState> {
    override suspend fun emit(value: ReconnectState) {
        if (value !is ReconnectState.Idle) {
            seenNonIdle.element = true
        } else if (seenNonIdle.element) {
            seenNonIdle.element = false
            viewModel.onReconnected()
        }
    }
}
