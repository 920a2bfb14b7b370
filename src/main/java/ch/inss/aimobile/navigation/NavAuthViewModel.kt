/*
 * Exposes the gateway repository's authentication state to navigation code and lets it reset that
 * state to idle.
 */
package ch.inss.aimobile.navigation

import androidx.lifecycle.ViewModel
import ch.inss.aimobile.data.repository.AuthState
import ch.inss.aimobile.data.repository.GatewayRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class NavAuthViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository
) : ViewModel() {
    /**
     * Same flow instance as the repository's, so collectors see its updates directly.
     */
    val authState: StateFlow<AuthState> = gatewayRepository.authState
    fun consumeNeedsLogin() { gatewayRepository.resetAuthStateToIdle() }
}
