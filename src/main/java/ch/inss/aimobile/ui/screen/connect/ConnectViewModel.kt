package ch.inss.aimobile.ui.screen.connect

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.R
import ch.inss.aimobile.data.model.ConnectionProfile
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ProfileRepository
import ch.inss.aimobile.data.util.NetworkMonitor
import ch.inss.gatewayprotocol.ErrorCode
import ch.inss.gatewayprotocol.ProtocolException
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the connect form, validates it, probes for TLS and asks about downgrades. It then connects
 * and saves the profile used.
 */
@HiltViewModel
class ConnectViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository,
    private val profileRepository: ProfileRepository,
    networkMonitor: NetworkMonitor,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /** Connection state from gateway repository */
    val connectionState: StateFlow<ConnectionState> = gatewayRepository.connectionState
    val tokenScope: StateFlow<String?> = gatewayRepository.tokenScope
    val isLoggedIn: StateFlow<Boolean> = gatewayRepository.isLoggedIn

    /** Network connectivity state */
    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline

    /** Signaled when the profile repository detects a decryption failure. */
    val decryptionFailureDetected: StateFlow<Boolean> = profileRepository.decryptionFailureDetected

    fun acknowledgeDecryptionFailure() {
        profileRepository.acknowledgeDecryptionFailure()
    }

    /** Incremented when user attempts to connect while offline */
    private val _offlineShake = MutableStateFlow(0)
    val offlineShake: StateFlow<Int> = _offlineShake.asStateFlow()

    /**
     * Set to true when connect succeeds, before the profile is persisted.
     * From then on, profile list and last-profile updates no longer reach the UI.
     */
    private val _navigatingAway = MutableStateFlow(false)

    /** Saved connection profiles */
    private val _savedProfiles = MutableStateFlow<List<ConnectionProfile>>(emptyList())

    /** Saved profiles exposed to the UI. Updates are conditional on [_navigatingAway]:
     *  once connect succeeds, further emissions are ignored. */
    val savedProfiles: StateFlow<List<ConnectionProfile>> = _savedProfiles.asStateFlow()

    private val _lastProfileId = MutableStateFlow<String?>(null)

    val lastProfileId: StateFlow<String?> = _lastProfileId.asStateFlow()

    init {
        // Collect profiles and last profile id — skip once navigating away
        viewModelScope.launch {
            // Runs until the ViewModel is cleared. Once connect succeeds, new lists are dropped so
            // the screen doesn't change while navigating away.
            profileRepository.profiles.collect { list ->
                if (!_navigatingAway.value) {
                    _savedProfiles.value = list
                }
            }
        }
        viewModelScope.launch {
            profileRepository.lastProfileId.collect { id ->
                if (!_navigatingAway.value) {
                    _lastProfileId.value = id
                }
            }
        }
    }

    private val _authMode = MutableStateFlow(AuthMode.TOKEN)
    val authMode: StateFlow<AuthMode> = _authMode.asStateFlow()

    private val _host = MutableStateFlow("")
    val host: StateFlow<String> = _host.asStateFlow()

    private val _port = MutableStateFlow("9000")
    val port: StateFlow<String> = _port.asStateFlow()

    private val _token = MutableStateFlow("")
    val token: StateFlow<String> = _token.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    /** TLS detected during connection — persisted in profile */
    private val _tls = MutableStateFlow(false)
    val tls: StateFlow<Boolean> = _tls.asStateFlow()

    /**
     * TLS probe state. Starts IDLE, becomes PROBING while connect() probes,
     * then DETECTED or NOT_DETECTED based on the result.
     */
    private val _tlsProbeState = MutableStateFlow(TlsProbeState.IDLE)
    val tlsProbeState: StateFlow<TlsProbeState> = _tlsProbeState.asStateFlow()

    /**
     * Downgrade confirmation.
     * When TLS was expected (from a QR scan or a saved profile) but the probe found
     * none, ask the user to decide before connecting or persisting the profile.
     */
    private val _showDowngradeDialog = MutableStateFlow(false)
    val showDowngradeDialog: StateFlow<Boolean> = _showDowngradeDialog.asStateFlow()
    private var downgradeDecision: CompletableDeferred<Boolean>? = null

    fun onDowngradeAccepted() {
        _showDowngradeDialog.value = false
        // Safe-call: with no prompt pending, this only hides the dialog.
        downgradeDecision?.complete(true)
    }

    fun onDowngradeCancelled() {
        _showDowngradeDialog.value = false
        downgradeDecision?.complete(false)
    }

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _capabilities = MutableStateFlow<List<String>>(emptyList())
    val capabilities: StateFlow<List<String>> = _capabilities.asStateFlow()

    /** Set when credentials login fails with an auth failure on a saved profile — triggers password dialog */
    private val _stalePasswordProfile = MutableStateFlow<ConnectionProfile?>(null)
    val stalePasswordProfile: StateFlow<ConnectionProfile?> = _stalePasswordProfile.asStateFlow()

    /** Frontend URL: live value from the gateway, else the selected profile's URL, else null */
    private val _selectedProfileFrontendUrl = MutableStateFlow<String?>(null)
    /**
     * The live gateway URL wins over the cached profile URL. Upstream collection stops 5 s after
     * the last subscriber leaves, and the initial value is null.
     */
    val frontendUrl: StateFlow<String?> = gatewayRepository.frontendUrl
        .combine(_selectedProfileFrontendUrl) { live, cached ->
            live ?: cached
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Stored from QR scan or a saved token profile, used when creating profile */
    private var pendingEmail: String? = null
    private var pendingMethod: String = "tcp"

    /** Profile ID to reuse when reconnecting from a saved profile (avoids duplicates) */
    private var existingProfileId: String? = null
    private var existingProfile: ConnectionProfile? = null

    /** Expected TLS flag from a QR scan or saved profile — checked on the next connect to detect a downgrade */
    private var qrTls: Boolean? = null

    /** Incremented whenever a stored profile password is forgotten. */
    private val _passwordStateVersion = MutableStateFlow(0)
    val passwordStateVersion: StateFlow<Int> = _passwordStateVersion.asStateFlow()

    /**
     * Editing host, port or email detaches the form from the selected profile, so its cached
     * frontend URL, its id and its expected TLS are dropped.
     */
    fun updateHost(value: String) { _host.value = value; detachFromProfile(); clearError() }
    fun updatePort(value: String) { _port.value = value; detachFromProfile(); clearError() }
    fun updateToken(value: String) { _token.value = value; clearError() }
    fun updateEmail(value: String) { _email.value = value; detachFromProfile(); clearError() }
    private fun detachFromProfile() {
        _selectedProfileFrontendUrl.value = null
        existingProfileId = null
        existingProfile = null
        qrTls = null
    }
    fun updatePassword(value: String) { _password.value = value; clearError() }
    fun setAuthMode(mode: AuthMode) {
        _authMode.value = mode
        clearError()
    }
    fun clearError() { _error.value = null }

    fun connect(onSuccess: () -> Unit) {
        if (!isOnline.value) {
            // A counter rather than a Boolean: StateFlow drops equal values, so each offline
            // attempt must emit a new number to shake again.
            _offlineShake.value++
            return
        }
        when (_authMode.value) {
            AuthMode.TOKEN -> connectWithToken(onSuccess)
            AuthMode.CREDENTIALS -> connectWithCredentials(onSuccess)
        }
    }

    private fun connectWithToken(onSuccess: () -> Unit) {
        clearError()
        val h = _host.value.trim()
        // toIntOrNull gives null for text and for values past Int range, such as "99999999999".
        // Both report missing fields, not the range error below.
        val p = _port.value.trim().toIntOrNull()
        val t = _token.value.trim()
        if (h.isEmpty() || p == null || t.isEmpty()) {
            _error.value = context.getString(R.string.error_connect_missing_token_fields)
            return
        }
        // Valid TCP ports are 1 to 65535. Port 0 and negative numbers parse, so they need this
        // separate check.
        if (p !in 1..65535) {
            _error.value = context.getString(R.string.error_port_out_of_range)
            return
        }

        viewModelScope.launch {
            _tlsProbeState.value = TlsProbeState.PROBING
            // Detect whether the server speaks TLS; repository passes this to the connection
            val detectedTls = gatewayRepository.probeTls(h, p)
            // The detected flag is shown even when the user then cancels the downgrade.
            _tls.value = detectedTls
            _tlsProbeState.value = if (detectedTls) TlsProbeState.DETECTED else TlsProbeState.NOT_DETECTED

            // Security: if TLS was expected but the probe found none, ask the user
            // before connecting and persisting the profile.
            if (!awaitDowngradeApproval(detectedTls)) return@launch

            // The transport method is set before connect so that the connection uses it.
            gatewayRepository.setActiveMethod(pendingMethod)
            val result = gatewayRepository.connect(h, p, t, detectedTls)
            // The id, profile and expected TLS are cleared on both outcomes, so a later connect
            // starts without them. On failure, pendingEmail and pendingMethod stay set.
            result.fold(
                onSuccess = { caps ->
                    _capabilities.value = caps
                    _error.value = null
                    val profileId = existingProfileId ?: UUID.randomUUID().toString()
                    val connectedProfile = ch.inss.aimobile.data.model.ConnectionProfile(
                        id = profileId,
                        name = "$h:$p",
                        host = h,
                        port = p,
                        token = t,
                        capabilities = caps,
                        method = pendingMethod,
                        lastUsed = System.currentTimeMillis(),
                        email = pendingEmail,
                        tls = detectedTls,
                        frontendUrl = gatewayRepository.frontendUrl.value,
                    )
                    // Set before persisting so the profile collectors ignore the updated list.
                    _navigatingAway.value = true
                    profileRepository.saveProfile(connectedProfile)
                    profileRepository.setLastProfileId(connectedProfile.id)
                    gatewayRepository.setProfileEmail(pendingEmail)
                    existingProfileId = null
                    existingProfile = null
                    pendingEmail = null
                    qrTls = null
                    onSuccess()
                },
                onFailure = { e ->
                    _error.value = e.message ?: "Connection failed"
                    existingProfileId = null
                    existingProfile = null
                    qrTls = null
                },
            )
        }
    }

    private fun connectWithCredentials(onSuccess: () -> Unit) {
        clearError()
        val h = _host.value.trim()
        val p = _port.value.trim().toIntOrNull()
        val e = _email.value.trim()
        val pw = _password.value.trim()
        if (h.isEmpty() || p == null || e.isEmpty() || pw.isEmpty()) {
            _error.value = context.getString(R.string.error_connect_missing_credential_fields)
            return
        }
        if (p !in 1..65535) {
            _error.value = context.getString(R.string.error_port_out_of_range)
            return
        }

        viewModelScope.launch {
            _tlsProbeState.value = TlsProbeState.PROBING
            val detectedTls = gatewayRepository.probeTls(h, p)
            _tls.value = detectedTls
            _tlsProbeState.value = if (detectedTls) TlsProbeState.DETECTED else TlsProbeState.NOT_DETECTED

            // Security: expected TLS that fell back to plaintext requires explicit
            // user approval before anything is persisted.
            if (!awaitDowngradeApproval(detectedTls)) return@launch

            gatewayRepository.setActiveMethod(pendingMethod)
            val result = gatewayRepository.connectWithCredentials(h, p, e, pw, detectedTls)
            result.fold(
                onSuccess = { caps ->
                    _capabilities.value = caps
                    _error.value = null
                    val profileId = existingProfileId ?: UUID.randomUUID().toString()
                    val connectedProfile = ch.inss.aimobile.data.model.ConnectionProfile(
                        id = profileId,
                        name = "$e @ $h",
                        host = h,
                        port = p,
                        token = "",
                        capabilities = caps,
                        method = pendingMethod,
                        lastUsed = System.currentTimeMillis(),
                        email = e,
                        authMethod = "credentials",
                        tls = detectedTls,
                        frontendUrl = gatewayRepository.frontendUrl.value,
                    )
                    // Set before persisting so the profile collectors ignore the updated list.
                    _navigatingAway.value = true
                    profileRepository.saveCredentialProfile(connectedProfile, pw)
                    profileRepository.setLastProfileId(connectedProfile.id)
                    existingProfileId = null
                    existingProfile = null
                    qrTls = null
                    onSuccess()
                },
                onFailure = { ex ->
                    val existing = existingProfile
                    if (existing != null && isAuthFailed(ex)) {
                        // Auth failure on a saved credential profile → stale password, prompt user
                        _stalePasswordProfile.value = existing
                        // The password dialog replaces the error text, so none is shown beside it.
                        _error.value = null
                    } else {
                        _error.value = ex.message ?: "Connection failed"
                    }
                    // Reset the per-attempt profile state
                    existingProfileId = null
                    existingProfile = null
                    qrTls = null
                },
            )
        }
    }

    /**
     * An auth failure is either a ProtocolException with errorCode() == AUTH_FAILED,
     * or an error whose message mentions an auth or login failure.
     */
    private fun isAuthFailed(e: Throwable): Boolean {
        // The typed error code is checked first. The text match is a case-insensitive fallback for
        // errors without that code.
        if (e is ProtocolException && e.errorCode() == ErrorCode.AUTH_FAILED) return true
        // An exception with no message is never counted as an auth failure.
        val msg = e.message?.lowercase() ?: return false
        return msg.contains("auth_failed") || msg.contains("login failed") || msg.contains("invalid email or password")
    }

    fun dismissStalePasswordDialog() {
        _stalePasswordProfile.value = null
    }

    fun updatePasswordAndRetry(profile: ConnectionProfile, newPassword: String, onSuccess: () -> Unit) {
        // A blank password does nothing, and the stale-password dialog stays open.
        if (newPassword.isBlank()) return
        viewModelScope.launch {
            // The new password is stored before the retry, because connectWithProfile reads the
            // password from the repository, not from this call.
            profileRepository.updateProfilePassword(profile.id, newPassword)
            _stalePasswordProfile.value = null
            connectWithProfile(profile, onSuccess = onSuccess)
        }
    }

    /** Reconnect using a saved profile — switches auth mode and auto-connects. */
    fun connectWithProfile(
        profile: ConnectionProfile,
        cachedPassword: String = profileRepository.getProfilePassword(profile.id),
        onSuccess: () -> Unit,
    ) {
        prefillFromProfile(profile)
        // The stored password goes into the form, because connectWithCredentials reads it from
        // _password.
        if (profile.authMethod == "credentials") _password.value = cachedPassword
        connect(onSuccess)
    }

    /** Fills the form from a saved profile without connecting. */
    fun prefillFromProfile(profile: ConnectionProfile) {
        // Reusing the saved id makes a successful connect overwrite this profile instead of adding
        // a second one.
        existingProfileId = profile.id
        existingProfile = profile
        _selectedProfileFrontendUrl.value = profile.frontendUrl
        _host.value = profile.host
        _port.value = profile.port.toString()
        // A saved TLS profile that now probes as plaintext triggers the downgrade dialog.
        qrTls = profile.tls
        pendingMethod = profile.method

        // Only the exact string "credentials" selects credential login. Any other value is treated
        // as a token profile.
        if (profile.authMethod == "credentials") {
            _authMode.value = AuthMode.CREDENTIALS
            _email.value = profile.email ?: ""
            _password.value = profileRepository.getProfilePassword(profile.id)
            // For credential login the email comes from the form, so no pending email is carried
            // over.
            pendingEmail = null
        } else {
            _authMode.value = AuthMode.TOKEN
            pendingEmail = profile.email
            _token.value = profile.token
        }
    }

    fun deleteProfile(profileId: String) {
        viewModelScope.launch { profileRepository.deleteProfile(profileId) }
    }

    /**
     * Not observable. Observe passwordStateVersion to know when to ask again; the caller passes it
     * as version, so a bump makes it ask again.
     */
    fun hasStoredPassword(profileId: String, version: Int): Boolean = profileRepository.hasProfilePassword(profileId)
    fun getCachedPassword(profileId: String, version: Int): String = profileRepository.getProfilePassword(profileId)

    /** The invite code in the form: the token, decrypted from SecureStorage for a saved profile. */
    fun getDecryptedInviteCode(): String? = _token.value.trim().ifEmpty { null }

    /** Deletes every saved profile with its stored secrets, then clears the decryption-failure flag. */
    fun destroyAllLocalState() {
        viewModelScope.launch {
            _savedProfiles.value.forEach { profileRepository.deleteProfile(it.id) }
            acknowledgeDecryptionFailure()
        }
    }

    fun forgetProfilePassword(profileId: String) {
        profileRepository.forgetProfilePassword(profileId)
        // A version bump tells the UI to re-query hasStoredPassword.
        _passwordStateVersion.value++
    }

    /**
     * Fills the token form from a QR-scanned profile; [ConnectionProfile.authMethod] is ignored.
     */
    fun applyScannedProfile(profile: ConnectionProfile) {
        // A scanned profile is saved under a new id
        existingProfileId = null
        // Auth mode is left as it is here. The token fields are filled for token mode.
        _host.value = profile.host
        _port.value = profile.port.toString()
        _token.value = profile.token
        pendingEmail = profile.email
        pendingMethod = profile.method
        // The scanned TLS flag is compared with the probe on the next connect.
        qrTls = profile.tls
    }

    /**
     * Asks the user to approve a plaintext connection when TLS was expected
     * (`qrTls == true`) but not detected.
     * Returns true to continue, false if the user cancelled (the caller must abort and return).
     */
    private suspend fun awaitDowngradeApproval(detectedTls: Boolean): Boolean {
        // Returns at once unless TLS was expected and not found. Otherwise it shows the dialog and
        // suspends until onDowngradeAccepted or onDowngradeCancelled completes the deferred.
        // Nothing is connected or saved while it waits.
        if (qrTls != true || detectedTls) return true
        val decision = CompletableDeferred<Boolean>()
        // Each prompt gets a fresh deferred, so a click only completes the current one. Completing
        // an already completed deferred has no effect.
        downgradeDecision = decision
        _showDowngradeDialog.value = true
        return decision.await()
    }

    /** Apply scanned QR data: token mode with host:port:token and an optional :email segment */
    fun applyScannedData(data: String) {
        // limit = 4 keeps any further colons in the email: "h:9000:tok:a:b" gives host "h", port
        // "9000", token "tok", email "a:b". The port is checked only when connect runs.
        val parts = data.split(":", limit = 4)
        // With fewer than three parts, such as "h:9000", the form is left untouched.
        if (parts.size >= 3) {
            _host.value = parts[0]
            _port.value = parts[1]
            _token.value = parts[2]
            if (parts.size >= 4 && parts[3].isNotEmpty()) pendingEmail = parts[3]
        }
    }
}
