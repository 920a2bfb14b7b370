package ch.inss.aimobile.ui.screen.connect

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to viewModel.updatePassword that forwards each edited password text unchanged.
 */
internal class UpdatePassword(
    private val viewModel: ConnectViewModel
) : FunctionReferenceImpl(1, viewModel, ConnectViewModel::class.java, "updatePassword", "updatePassword(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(password: kotlin.String) {
        return viewModel.updatePassword(password)
    }
}
