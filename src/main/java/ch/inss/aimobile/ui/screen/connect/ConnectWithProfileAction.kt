package ch.inss.aimobile.ui.screen.connect

import ch.inss.aimobile.data.model.ConnectionProfile

/**
 * Click action for one saved profile that connects with that profile and passes onConnected along.
 */
internal class ConnectWithProfileAction(
    private val viewModel: ConnectViewModel,
    private val profile: ConnectionProfile,
    private val onConnected: kotlin.jvm.functions.Function0<kotlin.Unit>
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        return viewModel.connectWithProfile(profile, onConnected)
    }
}
