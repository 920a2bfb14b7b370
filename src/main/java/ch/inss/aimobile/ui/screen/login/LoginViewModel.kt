/*
 * Holds the login form's state (email, password, loading flag, error text) as read-only state
 * flows, and passes through the gateway's connection state, transport label and frontend URL. The
 * email starts from the gateway's current user email and is filled in later if one arrives, but
 * only while the user has not typed and the field is still empty. A login call checks the trimmed
 * fields, then runs the gateway login in the view model scope. On success it saves the password,
 * starts a history sync in a separate coroutine and then calls the callback.
 */
package ch.inss.aimobile.ui.screen.login

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.R
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ImageHistoryRepository
import ch.inss.aimobile.data.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository,
    private val chatHistoryRepository: ChatHistoryRepository,
    private val settingsRepository: SettingsRepository,
    private val imageHistoryRepository: ImageHistoryRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * Starts from whatever email the gateway already knows, or empty; values emitted later are
     * handled in init.
     */
    private val _email = MutableStateFlow(gatewayRepository.userEmail.value ?: "")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val connectionState: StateFlow<ConnectionState> = gatewayRepository.connectionState

    val transportLabel: StateFlow<String?> = gatewayRepository.transportLabel

    val frontendUrl: StateFlow<String?> = gatewayRepository.frontendUrl

    /**
     * Set by updateEmail; once true, emails from the repository never overwrite the field.
     */
    private var emailSetByUser = false

    init {
        val savedPassword = settingsRepository.getSavedPassword()
        // An empty or missing saved password leaves the field blank.
        if (!savedPassword.isNullOrEmpty()) {
            _password.value = savedPassword
        }
        // Prefill the email from the repository unless the user has already typed one
        viewModelScope.launch {
            gatewayRepository.userEmail.filterNotNull().collect { email ->
                if (!emailSetByUser && _email.value.isEmpty()) {
                    _email.value = email
                }
            }
        }
    }

    fun disconnect() {
        gatewayRepository.disconnect()
    }

    fun updateEmail(value: String) {
        emailSetByUser = true
        _email.value = value
        // Any edit clears the previous error so a stale message does not stay shown.
        _error.value = null
    }

    fun updatePassword(value: String) {
        _password.value = value
        _error.value = null
    }

    fun login(onSuccess: () -> Unit) {
        // The trimmed values are both validated and sent, while the stored fields keep their
        // original whitespace.
        val emailVal = _email.value.trim()
        val passwordVal = _password.value.trim()

        // Input of only spaces counts as missing, so no request is made and the loading flag stays
        // false.
        if (emailVal.isEmpty() || passwordVal.isEmpty()) {
            _error.value = context.getString(R.string.error_login_missing_credentials)
            return
        }

        _isLoading.value = true
        _error.value = null

        viewModelScope.launch {
            gatewayRepository.login(emailVal, passwordVal)
                .onSuccess {
                    _isLoading.value = false
                    // The password is stored only after a successful login, and in its trimmed
                    // form.
                    settingsRepository.setSavedPassword(passwordVal)
                    // The sync runs in its own coroutine, so onSuccess is called without waiting
                    // for it.
                    syncHistoryIfAvailable()
                    onSuccess()
                }
                .onFailure {
                    _isLoading.value = false
                    // The fallback text is used when the exception carries no message.
                    _error.value = it.message ?: "Login failed"
                }
        }
    }

    private fun syncHistoryIfAvailable() {
        viewModelScope.launch {
            if (settingsRepository.isServerHistoryEnabled()) {
                val limit = settingsRepository.getSyncHistoryLimit()
                // The local history is pushed first and then pulled, both with the same limit, and
                // neither runs unless server history is enabled.
                chatHistoryRepository.syncWithServer(gatewayRepository, limit)
                chatHistoryRepository.pullFromServer(gatewayRepository, limit, imageHistoryRepository)
            }
        }
    }
}
