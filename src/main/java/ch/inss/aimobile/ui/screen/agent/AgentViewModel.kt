package ch.inss.aimobile.ui.screen.agent

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.TtsManager
import ch.inss.aimobile.data.audio.VoiceInputController
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.AgentTask
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ReconnectState
import ch.inss.aimobile.data.repository.SettingsRepository
import ch.inss.aimobile.data.util.NetworkMonitor
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@HiltViewModel
class AgentViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository,
    private val settingsRepository: SettingsRepository,
    private val ttsManager: TtsManager,
    private val networkMonitor: NetworkMonitor,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    val reconnectState: StateFlow<ReconnectState> = gatewayRepository.reconnectState

    private val _tasks = MutableStateFlow<List<AgentTask>>(emptyList())
    val tasks: StateFlow<List<AgentTask>> = _tasks.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private var taskLimit = PAGE_SIZE
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _taskStatusChanged = MutableSharedFlow<AgentTask>(extraBufferCapacity = 4)
    val taskStatusChanged: SharedFlow<AgentTask> = _taskStatusChanged.asSharedFlow()

    private val _taskCreated = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val taskCreated: SharedFlow<String> = _taskCreated.asSharedFlow()

    private val inFlightPlaceholders = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            // Tasks can go out only while both hold: the gateway connection stays open through a
            // short network loss, so the network's return alone must also send what was queued.
            var wasConnected = gatewayRepository.connected.value && networkMonitor.isOnline.value
            gatewayRepository.connected.combine(networkMonitor.isOnline) { c, o -> c && o }.collect { isNowConnected ->
                if (wasConnected && !isNowConnected) cancelInFlightJobs()
                if (!wasConnected && isNowConnected) {
                    val hadQueued = _tasks.value.any { it.isQueued }
                    retryQueuedTasks()
                    if (!hadQueued) {
                        loadTasks()
                    }
                }
                wasConnected = isNowConnected
            }
        }
    }

    /** Forces a connection attempt now. */
    fun retryConnect() = gatewayRepository.retryConnect()

    private fun retryQueuedTasks() {
        val queued = _tasks.value.filter { it.isQueued }
        queued.forEach { sendPlaceholder(it.id) }
    }

    private fun offlineAwareMessage(e: Throwable): String? {
        // If we're clearly offline, the queued chip is enough — no extra error.
        return if (!networkMonitor.isOnline.value || !gatewayRepository.connected.value) null
        else "Couldn't send task — saved for retry. ${e.message.orEmpty()}".trim()
    }

    private fun cancelInFlightJobs() {
        pollingJob?.cancel()
        pollingJob = null
        if (_isLoading.value) _isLoading.value = false
    }

    private val voice = VoiceInputController(gatewayRepository, viewModelScope)
    val audioState: StateFlow<VoiceInputState> = voice.state

    private val _transcribedText = MutableSharedFlow<String>()
    val transcribedText = _transcribedText.asSharedFlow()

    val transcriptionLanguage: StateFlow<String> =
        settingsRepository.transcriptionLanguage
            .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val transcriptionTranslate: StateFlow<Boolean> =
        settingsRepository.transcriptionTranslate
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val audioMode: StateFlow<Boolean> = settingsRepository.audioMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val autoSubmitDelay: StateFlow<Float> = settingsRepository.autoSubmitDelayTenths
        .map { it / 10f }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 3f)

    val hasAudioCapability: Boolean
        get() = gatewayRepository.caps.value.contains("audio")

    private var pollingJob: Job? = null

    // Runs the fetch in viewModelScope so it isn't tied to the caller.
    fun loadTasks() {
        viewModelScope.launch { loadTasksSuspend() }
    }

    private suspend fun loadTasksSuspend() {
        _isLoading.value = true
        gatewayRepository.listAgentTasks(taskLimit)
            .onSuccess { json ->
                val serverTasks = parseTasks(json)
                _hasMore.value = serverTasks.size >= taskLimit

                // Preserve local placeholders (WAITING / QUEUED) whose matching
                // server task hasn't appeared yet.
                val placeholders = _tasks.value.filter { it.isPlaceholder }
                val serverClientIds = serverTasks.mapNotNull { it.clientTaskId }.toSet()
                val keep = placeholders.filter { p ->
                    val cid = p.clientTaskId
                    cid == null || cid !in serverClientIds
                }
                _tasks.value = keep + serverTasks
            }
            .onFailure { _error.value = it.message }
        _isLoading.value = false
        schedulePollingIfNeeded()
    }

    fun loadMore() {
        taskLimit += PAGE_SIZE
        loadTasks()
    }

    fun createTask(title: String, inputText: String) {
        val clientId = UUID.randomUUID().toString()
        val placeholderId = "waiting-$clientId"
        val placeholder = AgentTask(
            id = placeholderId,
            title = title,
            inputText = inputText,
            status = "WAITING",
            clientTaskId = clientId
        )
        _tasks.value = listOf(placeholder) + _tasks.value
        sendPlaceholder(placeholderId)
    }

    /** [createTask] for a caller that waits on it: the new task's id (its placeholder's until sent). */
    fun submitTask(title: String, inputText: String): Result<String> {
        createTask(title, inputText)
        return Result.success(_tasks.value.first().id)
    }

    private fun sendPlaceholder(placeholderId: String) {
        val placeholder = _tasks.value.find { it.id == placeholderId } ?: return
        if (placeholderId in inFlightPlaceholders) return

        // Offline: just mark queued and let the connection handler in init
        // retry it.
        if (!networkMonitor.isOnline.value) {
            _tasks.value = _tasks.value.map {
                if (it.id == placeholderId) it.copy(status = "QUEUED") else it
            }
            return
        }

        // Move a QUEUED placeholder back to WAITING for this attempt
        if (placeholder.status != "WAITING") {
            _tasks.value = _tasks.value.map {
                if (it.id == placeholderId) it.copy(status = "WAITING") else it
            }
        }

        inFlightPlaceholders.add(placeholderId)
        viewModelScope.launch {
            _error.value = null
            gatewayRepository.createAgentTask(
                title = placeholder.title,
                inputText = placeholder.inputText,
                priority = 0,
                clientTaskId = placeholder.clientTaskId
            )
                .onSuccess { json ->
                    val created = try {
                        parseSingleTask(json)
                    } catch (_: Exception) {
                        null
                    }
                    if (created != null) {
                        _tasks.value = _tasks.value.map {
                            if (it.id == placeholderId) created else it
                        }
                        _taskCreated.tryEmit(created.id)
                        schedulePollingIfNeeded()
                    } else {
                        _tasks.value = _tasks.value.filterNot { it.id == placeholderId }
                        loadTasksSuspend()
                    }
                }
                .onFailure {
                    _tasks.value = _tasks.value.map {
                        if (it.id == placeholderId) it.copy(status = "QUEUED") else it
                    }
                    _error.value = offlineAwareMessage(it)
                }
            inFlightPlaceholders.remove(placeholderId)
        }
    }

    fun retryTask(taskId: String) {
        val task = _tasks.value.find { it.id == taskId } ?: return
        if (!task.isQueued) return
        sendPlaceholder(taskId)
    }

    fun cancelTask(taskId: String) {
        viewModelScope.launch {
            _error.value = null
            gatewayRepository.cancelAgentTask(taskId)
                .onSuccess { loadTasks() }
                .onFailure { _error.value = it.message }
        }
    }

    fun deleteTask(taskId: String) {
        val task = _tasks.value.find { it.id == taskId }

        // Placeholder the server never saw — there's nothing to delete
        // remotely. Drop it from the local list so it isn't retried.
        if (task != null && task.isPlaceholder) {
            _tasks.value = _tasks.value.filterNot { it.id == taskId }
            return
        }

        viewModelScope.launch {
            _error.value = null
            gatewayRepository.deleteAgentTask(taskId)
                .onSuccess {
                    _tasks.value = _tasks.value.filterNot { it.id == taskId }
                }
                .onFailure { _error.value = it.message }
        }
    }

    private fun schedulePollingIfNeeded() {
        // Don't poll for queued placeholders — they haven't reached the server yet
        // and polling would just be noise.
        val hasActive = _tasks.value.any { !it.isTerminal && !it.isPlaceholder }
        if (hasActive && pollingJob?.isActive != true) {
            pollingJob = viewModelScope.launch {
                while (_tasks.value.any { !it.isTerminal && !it.isPlaceholder }) {
                    delay(5000)
                    val prevStatuses = _tasks.value.associate { it.id to it.status }
                    gatewayRepository.listAgentTasks(taskLimit)
                        .onSuccess { json ->
                            val serverTasks = parseTasks(json)
                            val placeholders = _tasks.value.filter { it.isPlaceholder }
                            val serverClientIds = serverTasks.mapNotNull { it.clientTaskId }.toSet()
                            val keep = placeholders.filter { p ->
                                val cid = p.clientTaskId
                                cid == null || cid !in serverClientIds
                            }
                            _tasks.value = keep + serverTasks
                            for (task in serverTasks) {
                                val prevStatus = prevStatuses[task.id]
                                if (prevStatus != null && prevStatus != task.status) {
                                    _taskStatusChanged.tryEmit(task)
                                }
                            }
                        }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        pollingJob?.cancel()
    }

    fun clearError() { _error.value = null }

    fun speakAnswer(text: String) {
        val clean = stripMarkdown(text)
        if (clean.isBlank()) return
        viewModelScope.launch {
            ttsManager.setLanguage(transcriptionLanguage.value)
            ttsManager.setSpeechRate(settingsRepository.ttsSpeechRate.first())
            ttsManager.speak(clean)
        }
    }

    fun speakStatusChange(statusText: String, summary: String?) {
        val text = if (!summary.isNullOrBlank()) "$statusText. $summary" else statusText
        viewModelScope.launch {
            ttsManager.setLanguage(transcriptionLanguage.value)
            ttsManager.setSpeechRate(settingsRepository.ttsSpeechRate.first())
            ttsManager.speak(text)
        }
    }

    private fun stripMarkdown(text: String): String {
        return text
            .replace(Regex("```[\\s\\S]*?```"), "")
            .replace(Regex("`[^`]*`"), "")
            .replace(Regex("!?\\[[^]]*]\\([^)]*\\)"), "")
            .replace(Regex("#{1,6}\\s*"), "")
            .replace(Regex("[*_]{1,3}([^*_]+)[*_]{1,3}"), "$1")
            .replace(Regex("^[-*+>]\\s+", RegexOption.MULTILINE), "")
            .replace(Regex("\\|[^\\n]*"), "")
            .replace(Regex("-{3,}|={3,}"), "")
            .replace(Regex("\\s{2,}"), " ")
            .trim()
    }

    @Suppress("MissingPermission")
    fun startRecording(context: Context) {
        voice.startRecording(context).onFailure { e ->
            _error.value = appContext.getString(R.string.error_recording_failed, e.message.orEmpty())
        }
    }

    fun stopRecordingAndTranscribe() {
        val audio = voice.stopRecordingForTranscription()
        if (audio == null) {
            _error.value = appContext.getString(R.string.error_no_recording)
            return
        }
        val lang = transcriptionLanguage.value.ifEmpty { null }
        transcribeJob = viewModelScope.launch {
            voice.transcribe(audio, lang, transcriptionTranslate.value)
                .onSuccess { text ->
                    if (text.isNotEmpty()) {
                        voice.markIdle()
                        _transcribedText.emit(text)
                    } else {
                        _error.value = appContext.getString(R.string.error_transcription_empty)
                        voice.markError()
                    }
                }
                .onFailure { e ->
                    _error.value = appContext.getString(R.string.error_transcription_failed, e.message.orEmpty())
                    voice.markError()
                }
        }
    }

    private var transcribeJob: Job? = null

    /** Drops the transcription under way: its text never reaches the input. */
    fun cancelProcessing() {
        transcribeJob?.cancel()
        voice.markIdle()
    }

    /** Back to IDLE after a failed recording or transcription, before the timed reset. */
    fun resetError() = voice.markIdle()

    fun setTranscriptionLanguage(lang: String) {
        viewModelScope.launch { settingsRepository.setTranscriptionLanguage(lang) }
    }

    fun setTranscriptionTranslate(translate: Boolean) {
        viewModelScope.launch { settingsRepository.setTranscriptionTranslate(translate) }
    }

    fun updateAudioMode(value: Boolean) {
        viewModelScope.launch { settingsRepository.setAudioMode(value) }
    }

    fun updateAutoSubmitDelay(value: Float) {
        viewModelScope.launch { settingsRepository.setAutoSubmitDelayTenths((value * 10).toInt()) }
    }

    private fun parseTasks(json: String): List<AgentTask> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { taskFromJson(arr.getJSONObject(it)) }
    } catch (_: Exception) { emptyList() }

    @Throws(JSONException::class)
    private fun parseSingleTask(json: String): AgentTask = taskFromJson(JSONObject(json))

    @Throws(JSONException::class)
    private fun taskFromJson(obj: JSONObject): AgentTask = AgentTask(
        id = obj.getString("id"),
        title = obj.getString("title"),
        inputText = obj.getString("inputText"),
        status = obj.getString("status"),
        answerText = obj.optString("answerText").let { if (it.isNotEmpty() && it != "null") it else null },
        summary = obj.optString("summary").let { if (it.isNotEmpty() && it != "null") it else null },
        claimedBy = obj.optString("claimedBy").let { if (it.isNotEmpty() && it != "null") it else null },
        priority = obj.optInt("priority", 0),
        createdAt = obj.optString("createdAt", ""),
        updatedAt = obj.optString("updatedAt", ""),
        clientTaskId = obj.optString("clientTaskId").let { if (it.isNotEmpty() && it != "null") it else null }
    )

    companion object {
        private const val PAGE_SIZE = 10
    }
}
