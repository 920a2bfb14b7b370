package ch.inss.aimobile.ui.screen.connect

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to updatePort that hands the port over as raw text, not a number.
 */
internal class UpdatePort(
    private val viewModel: ConnectViewModel
) : FunctionReferenceImpl(1, viewModel, ConnectViewModel::class.java, "updatePort", "updatePort(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(port: kotlin.String) {
        return viewModel.updatePort(port)
    }
}
