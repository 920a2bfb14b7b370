package ch.inss.aimobile.ui.screen.connect

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to viewModel.updateEmail that forwards each edited email text.
 */
internal class UpdateEmail(
    private val viewModel: ConnectViewModel
) : FunctionReferenceImpl(1, viewModel, ConnectViewModel::class.java, "updateEmail", "updateEmail(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(email: kotlin.String) {
        return viewModel.updateEmail(email)
    }
}
