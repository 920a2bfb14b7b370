package ch.inss.aimobile.ui.screen.connect

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to viewModel.updateToken that forwards each edited token text.
 */
internal class UpdateToken(
    private val viewModel: ConnectViewModel
) : FunctionReferenceImpl(1, viewModel, ConnectViewModel::class.java, "updateToken", "updateToken(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(token: kotlin.String) {
        return viewModel.updateToken(token)
    }
}
