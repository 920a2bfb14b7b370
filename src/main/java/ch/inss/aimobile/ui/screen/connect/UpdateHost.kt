package ch.inss.aimobile.ui.screen.connect

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to viewModel.updateHost that forwards each edited host text.
 */
internal class UpdateHost(
    private val viewModel: ConnectViewModel
) : FunctionReferenceImpl(1, viewModel, ConnectViewModel::class.java, "updateHost", "updateHost(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(host: kotlin.String) {
        return viewModel.updateHost(host)
    }
}
