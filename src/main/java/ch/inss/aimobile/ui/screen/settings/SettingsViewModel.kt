/*
 * Exposes the settings screen's state as StateFlows and forwards the screen's actions to the
 * profile, gateway, chat history, image history and settings repositories. Stored preferences are
 * converted with stateIn using a five-second WhileSubscribed window, while most gateway values are
 * passed through unchanged. Setters launch in viewModelScope and only write to the repository, so
 * the new value reaches the UI through the matching flow rather than being set here. Sync, task
 * deletion and sign-out each raise a busy flag before they launch and clear it in finally; sync
 * and task deletion also post a localized result string for the screen. Storage and network usage
 * are measured once at construction and again only when their refresh methods are called.
 */
package ch.inss.aimobile.ui.screen.settings

import android.content.Context
import android.net.TrafficStats
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.R
import ch.inss.aimobile.data.model.ConnectionProfile
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ImageHistoryRepository
import ch.inss.aimobile.data.repository.ProfileRepository
import ch.inss.aimobile.data.repository.ReconnectState
import ch.inss.aimobile.data.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Hilt supplies every constructor argument, and the application context is used here only to load
 * result strings.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val gatewayRepository: GatewayRepository,
    private val chatHistoryRepository: ChatHistoryRepository,
    private val imageHistoryRepository: ImageHistoryRepository,
    private val settingsRepository: SettingsRepository,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Taken directly from the gateway repository, so it stays live whether or not the screen is
     * collecting.
     */
    val reconnectState: StateFlow<ReconnectState> = gatewayRepository.reconnectState

    /**
     * Collectors see an empty list until the repository emits, and the upstream stays collected
     * for 5000 ms after the last subscriber leaves, so a quick configuration change does not
     * restart it.
     */
    val profiles: StateFlow<List<ConnectionProfile>> =
        profileRepository.profiles
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val serverHistoryEnabled: StateFlow<Boolean> =
        settingsRepository.serverHistoryEnabled
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * sync() reads this flow's current value, which stays at the initial 0 until a collector has
     * started the flow and the repository has emitted.
     */
    val syncHistoryLimit: StateFlow<Int> =
        settingsRepository.syncHistoryLimit
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val imageSavePath: StateFlow<String> =
        settingsRepository.imageSavePath
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsRepository.DEFAULT_IMAGE_SAVE_PATH)

    /**
     * Like the other gateway flows passed through without stateIn, its value does not depend on
     * subscribers of this view model.
     */
    val isLoggedIn: StateFlow<Boolean> = gatewayRepository.isLoggedIn

    val transportLabel: StateFlow<String?> = gatewayRepository.transportLabel

    /**
     * Reduces the connection state to a Boolean, so every state other than CONNECTED maps to
     * false.
     */
    val isConnected: StateFlow<Boolean> = gatewayRepository.connectionState
        .map { state -> state == ConnectionState.CONNECTED }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val frontendUrl: StateFlow<String?> = gatewayRepository.frontendUrl

    // STT
    val audioMode: StateFlow<Boolean> = settingsRepository.audioMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * Emits each upstream number divided by ten as a Float.
     * Converts stored tenths back to the slider value. For example, 30 becomes 3.0.
     */
    val autoSubmitDelay: StateFlow<Float> = settingsRepository.autoSubmitDelayTenths
        .map { it / 10f }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 3.0f)
    val transcriptionLanguage: StateFlow<String> = settingsRepository.transcriptionLanguage
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val transcriptionTranslate: StateFlow<Boolean> = settingsRepository.transcriptionTranslate
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val translateOnly: StateFlow<Boolean> = settingsRepository.translateOnly
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // TTS
    val ttsEnabled: StateFlow<Boolean> = settingsRepository.ttsEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * Until the stored rate arrives, collectors see 1.0.
     */
    val ttsSpeechRate: StateFlow<Float> = settingsRepository.ttsSpeechRate
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 1.0f)

    // Input
    val autocorrectDisabled: StateFlow<Boolean> = settingsRepository.autocorrectDisabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // App language
    val appLanguage: StateFlow<String> = settingsRepository.appLanguage
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * Null until refreshStorageUsage has finished at least once.
     */
    private val _storageUsage = MutableStateFlow<SettingsRepository.StorageUsage?>(null)
    val storageUsage: StateFlow<SettingsRepository.StorageUsage?> = _storageUsage.asStateFlow()

    /**
     * Per-app byte counters for this process's uid; totalBytes is computed on each read, so 1200
     * sent and 800 received give 2000.
     */
    data class NetworkUsage(val sentBytes: Long, val receivedBytes: Long) {
        val totalBytes: Long get() = sentBytes + receivedBytes
    }

    /**
     * Null before the first measurement, and also whenever the platform reports the sent counter
     * as unsupported.
     */
    private val _networkUsage = MutableStateFlow<NetworkUsage?>(null)
    val networkUsage: StateFlow<NetworkUsage?> = _networkUsage.asStateFlow()

    fun retryConnect() {
        gatewayRepository.retryConnect()
    }

    /**
     * Runs the storage query in a coroutine and publishes the result, so the flow keeps its old
     * value until the call returns.
     */
    fun refreshStorageUsage() {
        viewModelScope.launch {
            _storageUsage.value = settingsRepository.getStorageUsage()
        }
    }

    /**
     * Reads the counters synchronously on the calling thread. Only the sent count is compared with
     * TrafficStats.UNSUPPORTED, and when it matches, null is published instead of a pair.
     */
    fun refreshNetworkUsage() {
        val uid = android.os.Process.myUid()
        val tx = TrafficStats.getUidTxBytes(uid)
        val rx = TrafficStats.getUidRxBytes(uid)
        _networkUsage.value = if (tx != TrafficStats.UNSUPPORTED.toLong()) {
            NetworkUsage(tx, rx)
        } else {
            null
        }
    }

    /**
     * This block sits below the flows it writes, and Kotlin runs property initializers and init
     * blocks in text order, so both backing flows already exist when these calls run.
     */
    init {
        refreshStorageUsage()
        refreshNetworkUsage()
    }

    fun setServerHistoryEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setServerHistoryEnabled(enabled)
        }
    }

    fun setSyncHistoryLimit(limit: Int) {
        viewModelScope.launch {
            settingsRepository.setSyncHistoryLimit(limit)
        }
    }

    fun setImageSavePath(path: String) {
        viewModelScope.launch {
            settingsRepository.setImageSavePath(path)
        }
    }

    fun setAudioMode(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAudioMode(enabled) }
    }

    /**
     * Stores the value in tenths as an Int, and toInt truncates, so 3.0 is saved as 30 and 2.57 as
     * 25.
     */
    fun setAutoSubmitDelay(value: Float) {
        viewModelScope.launch { settingsRepository.setAutoSubmitDelayTenths((value * 10).toInt()) }
    }

    fun setTranscriptionLanguage(lang: String) {
        viewModelScope.launch { settingsRepository.setTranscriptionLanguage(lang) }
    }

    fun setTranscriptionTranslate(translate: Boolean) {
        viewModelScope.launch { settingsRepository.setTranscriptionTranslate(translate) }
    }

    fun setTranslateOnly(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setTranslateOnly(enabled) }
    }

    fun setTtsEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setTtsEnabled(enabled) }
    }

    fun setTtsSpeechRate(rate: Float) {
        viewModelScope.launch { settingsRepository.setTtsSpeechRate(rate) }
    }

    fun setAutocorrectDisabled(disabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAutocorrectDisabled(disabled) }
    }

    /**
     * Saves the tag first and then applies it through AppCompatDelegate. onApplied runs only after
     * both steps, inside viewModelScope on the main dispatcher.
     */
    fun setAppLanguage(tag: String, onApplied: () -> Unit = {}) {
        viewModelScope.launch {
            settingsRepository.setAppLanguage(tag)
            // A blank tag resets to the system locale.
            val locales = if (tag.isBlank()) {
                androidx.core.os.LocaleListCompat.getEmptyLocaleList()
            } else {
                androidx.core.os.LocaleListCompat.forLanguageTags(tag)
            }
            AppCompatDelegate.setApplicationLocales(locales)
            onApplied()
        }
    }

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _syncResult = MutableStateFlow<String?>(null)
    val syncResult: StateFlow<String?> = _syncResult.asStateFlow()

    /**
     * Incremented whenever a saved password is forgotten, because hasProfilePassword is a plain
     * call rather than a flow and the screen needs a signal to ask it again.
     */
    private val _passwordStateVersion = MutableStateFlow(0)
    val passwordStateVersion: StateFlow<Int> = _passwordStateVersion.asStateFlow()

    fun deleteProfile(profileId: String) {
        viewModelScope.launch {
            profileRepository.deleteProfile(profileId)
        }
    }

    /**
     * A synchronous lookup whose result does not update on its own.
     */
    fun hasProfilePassword(profileId: String): Boolean =
        profileRepository.hasProfilePassword(profileId)

    fun forgetProfilePassword(profileId: String) {
        profileRepository.forgetProfilePassword(profileId)
        _passwordStateVersion.value += 1
    }

    /**
     * The busy flag and the cleared result are set before launching, so the screen shows progress
     * at once and drops the previous message. Push runs before pull with the same limit. An
     * exception in either step replaces the whole outcome with the failure string, so a successful
     * push count is not shown if the pull fails.
     */
    fun sync() {
        _isSyncing.value = true
        _syncResult.value = null
        viewModelScope.launch {
            try {
                // Read once, so a change to the limit during this run does not affect it.
                val limit = syncHistoryLimit.value
                val pushed = chatHistoryRepository.syncWithServer(gatewayRepository, limit = limit)
                val received = chatHistoryRepository.pullFromServer(gatewayRepository, limit = limit, imageHistoryRepository = imageHistoryRepository)
                _syncResult.value = context.getString(R.string.result_sync_pushed_received, pushed, received)
            } catch (e: Exception) {
                // An empty string is substituted when the exception carries no message.
                _syncResult.value = context.getString(R.string.result_sync_failed, e.message ?: "")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * Shares _isSyncing and _syncResult with sync(), so these flows alone do not tell the screen
     * which of the two is running.
     */
    fun syncAll() {
        _isSyncing.value = true
        _syncResult.value = null
        viewModelScope.launch {
            try {
                val pushed = chatHistoryRepository.syncWithServer(gatewayRepository)
                // No limit is passed, so the repository default applies. fullSync makes
                // the pull refresh sessions that already exist locally.
                val pulled = chatHistoryRepository.pullFromServer(gatewayRepository, imageHistoryRepository = imageHistoryRepository, fullSync = true)
                _syncResult.value = context.getString(R.string.result_sync_full_pushed_received, pushed, pulled)
            } catch (e: Exception) {
                _syncResult.value = context.getString(R.string.result_sync_failed, e.message ?: "")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    private val _isDeletingTasks = MutableStateFlow(false)
    val isDeletingTasks: StateFlow<Boolean> = _isDeletingTasks.asStateFlow()

    private val _deleteTasksResult = MutableStateFlow<String?>(null)
    val deleteTasksResult: StateFlow<String?> = _deleteTasksResult.asStateFlow()

    private val _isSigningOutEverywhere = MutableStateFlow(false)
    val isSigningOutEverywhere: StateFlow<Boolean> = _isSigningOutEverywhere.asStateFlow()

    /**
     * The repository returns a Result: onSuccess reports the deleted count and onFailure the error
     * message. The catch handles exceptions thrown outside that Result, so both failure paths show
     * the same text.
     */
    fun deleteAllAgentTasks() {
        _isDeletingTasks.value = true
        _deleteTasksResult.value = null
        viewModelScope.launch {
            try {
                gatewayRepository.deleteAllAgentTasks()
                    .onSuccess { deleted ->
                        _deleteTasksResult.value = context.getString(R.string.result_deleted_tasks, deleted)
                    }
                    .onFailure { e ->
                        _deleteTasksResult.value = context.getString(R.string.result_delete_failed, e.message ?: "")
                    }
            } catch (e: Exception) {
                _deleteTasksResult.value = context.getString(R.string.result_delete_failed, e.message ?: "")
            } finally {
                _isDeletingTasks.value = false
            }
        }
    }

    /**
     * Clears the three chat modes in turn and then the images. The confirmation goes through
     * _syncResult, so it appears where sync results do. Storage usage is refreshed last so the
     * freed space shows. If any clear call throws, the remaining steps and the message are
     * skipped.
     */
    fun deleteAllLocalData() {
        viewModelScope.launch {
            chatHistoryRepository.clearMode("chat")
            chatHistoryRepository.clearMode("docs")
            chatHistoryRepository.clearMode("dev")
            imageHistoryRepository.clear()
            _syncResult.value = context.getString(R.string.result_local_data_deleted)
            refreshStorageUsage()
        }
    }

    /**
     * A call made while a sign-out is still pending returns at once and never calls its onDone.
     * Otherwise finally disconnects, clears the flag and calls onDone even when logout throws,
     * before that exception leaves the coroutine.
     */
    fun signOutEverywhere(onDone: () -> Unit) {
        if (_isSigningOutEverywhere.value) return
        _isSigningOutEverywhere.value = true
        viewModelScope.launch {
            try {
                gatewayRepository.logout(everywhere = true)
            } finally {
                // Disconnect and reset even if the logout request failed.
                gatewayRepository.disconnect()
                _isSigningOutEverywhere.value = false
                onDone()
            }
        }
    }
}
