package ch.inss.aimobile.ui.screen.image

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ConnectionWatcher(
    private val wasConnected: Ref.BooleanRef,
    private val viewModel: ImageViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Cancels jobs only on a connected-to-disconnected change, never on an initial false.
        if (wasConnected.element && !value) {
            viewModel.cancelInFlightJobs()
        }
        wasConnected.element = value
    }
}
