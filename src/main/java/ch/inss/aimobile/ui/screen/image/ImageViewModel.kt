package ch.inss.aimobile.ui.screen.image

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.RecordedAudio
import ch.inss.aimobile.data.audio.VoiceInputController
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.ImageHistoryEntry
import ch.inss.aimobile.data.model.ImageHistoryItem
import ch.inss.aimobile.data.model.PendingImageRequest
import ch.inss.aimobile.data.model.PendingTranscribeRequest
import ch.inss.aimobile.data.model.TemplateInfo
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ImageHistoryRepository
import ch.inss.aimobile.data.repository.ReconnectState
import ch.inss.aimobile.data.repository.SettingsRepository
import ch.inss.aimobile.data.util.ImageDiskCache
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@HiltViewModel
class ImageViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository,
    private val imageHistoryRepository: ImageHistoryRepository,
    private val settingsRepository: SettingsRepository,
    private val imageDiskCache: ImageDiskCache,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()
    private val _generationStatus = MutableStateFlow<String?>(null)
    val generationStatus: StateFlow<String?> = _generationStatus.asStateFlow()
    private val _showTimeoutPrompt = MutableStateFlow(false)
    val showTimeoutPrompt: StateFlow<Boolean> = _showTimeoutPrompt.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _currentImageFile = MutableStateFlow<File?>(null)
    val currentImageFile: StateFlow<File?> = _currentImageFile.asStateFlow()

    /** Oldest first, as stored; the newest image is the last item. */
    private val _imageHistory = MutableStateFlow<List<ImageHistoryItem>>(emptyList())
    val imageHistory: StateFlow<List<ImageHistoryItem>> = _imageHistory.asStateFlow()
    private val _isLoadingHistory = MutableStateFlow(false)
    val isLoadingHistory: StateFlow<Boolean> = _isLoadingHistory.asStateFlow()

    /** History index open in the full-screen viewer; null when the viewer is closed. */
    private val _selectedImageIndex = MutableStateFlow<Int?>(null)
    val selectedImageIndex: StateFlow<Int?> = _selectedImageIndex.asStateFlow()

    /** History index shown in the pager; null follows the newest item. */
    private val _displayedHistoryIndex = MutableStateFlow<Int?>(null)
    val displayedHistoryIndex: StateFlow<Int?> = _displayedHistoryIndex.asStateFlow()

    private val _templates = MutableStateFlow<List<TemplateInfo>>(emptyList())
    val templates: StateFlow<List<TemplateInfo>> = _templates.asStateFlow()
    private val _isLoadingTemplates = MutableStateFlow(false)
    val isLoadingTemplates: StateFlow<Boolean> = _isLoadingTemplates.asStateFlow()
    private val _templateLoadFailed = MutableStateFlow(false)
    val templateLoadFailed: StateFlow<Boolean> = _templateLoadFailed.asStateFlow()
    private val _selectedTemplate = MutableStateFlow<String?>(null)
    val selectedTemplate: StateFlow<String?> = _selectedTemplate.asStateFlow()

    private val _seed = MutableStateFlow<Long?>(null)
    val seed: StateFlow<Long?> = _seed.asStateFlow()
    private val _steps = MutableStateFlow<Int?>(null)
    val steps: StateFlow<Int?> = _steps.asStateFlow()
    private val _width = MutableStateFlow<Int?>(null)
    val width: StateFlow<Int?> = _width.asStateFlow()
    private val _height = MutableStateFlow<Int?>(null)
    val height: StateFlow<Int?> = _height.asStateFlow()

    /** Server records by promptId: (record id, kept flag). */
    private val _imageRecords = MutableStateFlow<Map<String, Pair<String, Boolean>>>(emptyMap())
    val imageRecords: StateFlow<Map<String, Pair<String, Boolean>>> = _imageRecords.asStateFlow()
    private val _keepLoading = MutableStateFlow(false)
    val keepLoading: StateFlow<Boolean> = _keepLoading.asStateFlow()
    private val _selectedIndices = MutableStateFlow<Set<Int>>(emptySet())
    val selectedIndices: StateFlow<Set<Int>> = _selectedIndices.asStateFlow()

    val selectionMode: StateFlow<Boolean> = _selectedIndices.map { it.isNotEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val imageSavePath: Flow<String> = settingsRepository.imageSavePath
    val reconnectState: StateFlow<ReconnectState> = gatewayRepository.reconnectState

    private val voice = VoiceInputController(gatewayRepository, viewModelScope)
    val audioState: StateFlow<VoiceInputState> = voice.state

    private val _transcribedText = MutableSharedFlow<String>()
    val transcribedText: SharedFlow<String> = _transcribedText.asSharedFlow()

    val transcriptionLanguage: StateFlow<String> = settingsRepository.transcriptionLanguage
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val transcriptionTranslate: StateFlow<Boolean> = settingsRepository.transcriptionTranslate
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val audioMode: StateFlow<Boolean> = settingsRepository.audioMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Auto-submit delay in seconds */
    val autoSubmitDelay: StateFlow<Float> = settingsRepository.autoSubmitDelayTenths
        .map { it / 10f }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 3f)

    val hasAudioCapability: Boolean
        get() = gatewayRepository.caps.value.contains("audio")

    private var generationJob: Job? = null

    /** The check for a timed-out image (continuePolling). */
    private var pollingJob: Job? = null

    /** The request being generated; kept after a lost connection so onReconnected sends it again. */
    private var pendingImage: PendingImageRequest? = null

    /** Pending transcription to retry after reconnection */
    private var pendingTranscribe: PendingTranscribeRequest? = null

    init {
        viewModelScope.launch {
            var seenNonIdle = false
            gatewayRepository.reconnectState.collect { value ->
                if (value !is ReconnectState.Idle) {
                    seenNonIdle = true
                } else if (seenNonIdle) {
                    seenNonIdle = false
                    onReconnected()
                }
            }
        }
        viewModelScope.launch {
            var wasConnected = false
            gatewayRepository.connected.collect { value ->
                // Cancels jobs only on a connected-to-disconnected change, never on an initial false.
                if (wasConnected && !value) {
                    cancelInFlightJobs()
                }
                wasConnected = value
            }
        }
    }

    fun retryConnect() = gatewayRepository.retryConnect()

    /**
     * Stops a check for a timed-out image and brings its prompt back. A request still waiting on
     * genImage is left alone: the lost connection fails that call, and its failure tells a timeout
     * (which itself drops the connection) from a lost connection.
     */
    private fun cancelInFlightJobs() {
        if (pollingJob?.isActive != true) return
        pollingJob?.cancel()
        _showTimeoutPrompt.value = true
    }

    private fun onReconnected() {
        pendingTranscribe?.let {
            pendingTranscribe = null
            transcribe(RecordedAudio(it.filename, it.audioData), it.language, it.translate)
        }
        // While the timeout prompt is up the user decides between checking again and cancelling.
        if (!_isGenerating.value) pendingImage?.let { startGeneration(it) }
    }

    // -- History --

    fun loadHistory() {
        viewModelScope.launch {
            _isLoadingHistory.value = true
            reloadHistory()
            _isLoadingHistory.value = false
        }
    }

    /** Reads the stored entries; an image missing from the disk cache is fetched again from the server. */
    private suspend fun reloadHistory() {
        _imageHistory.value = imageHistoryRepository.entries.first().map { entry ->
            val file = imageDiskCache.getFile(entry.id)
                ?: entry.filename.takeIf { it.isNotEmpty() }
                    ?.let { gatewayRepository.imgView(it, "output").getOrNull() }
                    ?.let { imageDiskCache.save(entry.id, it) }
            ImageHistoryItem(file, entry, isLoaded = file != null)
        }
    }

    fun displayHistoryItem(index: Int) {
        _displayedHistoryIndex.value = index
        _currentImageFile.value = _imageHistory.value.getOrNull(index)?.imageFile
    }

    fun openImageViewer(index: Int) { _selectedImageIndex.value = index }

    fun clearImageViewer() { _selectedImageIndex.value = null }

    fun deleteImage(index: Int) {
        val item = _imageHistory.value.getOrNull(index) ?: return
        viewModelScope.launch {
            imageHistoryRepository.removeEntry(item.entry.id)
            imageDiskCache.delete(item.entry.id)
            // Indices shift after a removal, so a selection would point at other images.
            _selectedIndices.value = emptySet()
            reloadHistory()
            if (_imageHistory.value.none { it.imageFile != null }) _selectedImageIndex.value = null
        }
    }

    fun toggleSelection(index: Int) {
        val current = _selectedIndices.value
        _selectedIndices.value = if (index in current) current - index else current + index
    }

    fun clearSelection() { _selectedIndices.value = emptySet() }

    // -- Server records (keep / unkeep) --

    fun loadImageRecords() {
        viewModelScope.launch { fetchRecords() }
    }

    /** Fetches the server records, newest first, and refreshes imageRecords; null on failure. */
    private suspend fun fetchRecords(): List<JSONObject>? {
        val json = gatewayRepository.imgRecords().getOrNull() ?: return null
        val records = try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) {
            _error.value = appContext.getString(R.string.error_parse_records_failed, e.message ?: "")
            return null
        }
        _imageRecords.value = records.associate {
            it.getString("promptId") to (it.getString("id") to it.optBoolean("kept"))
        }
        return records
    }

    /** Newest server record for [prompt] whose image is not in the local history yet. */
    private suspend fun newRecordFor(prompt: String): JSONObject? {
        val known = _imageHistory.value.mapNotNull { it.entry.promptId }.toSet()
        return fetchRecords()?.firstOrNull {
            it.optString("prompt") == prompt && it.optString("promptId") !in known
        }
    }

    fun keepImage(recordId: String) = setKept(recordId, true)

    fun unkeepImage(recordId: String) = setKept(recordId, false)

    /**
     * Gives up the server's original behind [promptId] (the viewer's Delete): a kept record is
     * unkept, so the server no longer holds it for the user; an unkept one is left as it is.
     */
    fun deleteOriginal(promptId: String) {
        val (recordId, kept) = _imageRecords.value[promptId] ?: return
        if (kept) setKept(recordId, false)
    }

    private fun setKept(recordId: String, kept: Boolean) {
        viewModelScope.launch {
            _keepLoading.value = true
            val result = if (kept) gatewayRepository.imgKeep(recordId) else gatewayRepository.imgUnkeep(recordId)
            result.onSuccess {
                _imageRecords.value = _imageRecords.value.mapValues { (_, record) ->
                    if (record.first == recordId) recordId to kept else record
                }
            }.onFailure { _error.value = appContext.getString(R.string.error_keep_image_failed) }
            _keepLoading.value = false
        }
    }

    // -- Templates and parameters --

    fun fetchTemplates() {
        viewModelScope.launch {
            _isLoadingTemplates.value = true
            _templateLoadFailed.value = false
            gatewayRepository.listTemplates()
                .mapCatching { json ->
                    val arr = JSONArray(json)
                    (0 until arr.length()).map {
                        val obj = arr.getJSONObject(it)
                        TemplateInfo(obj.getString("name"), obj.optString("summary"))
                    }
                }
                .onSuccess { _templates.value = it }
                .onFailure { _templateLoadFailed.value = true }
            _isLoadingTemplates.value = false
        }
    }

    /** Selecting the selected template again clears the selection. */
    fun selectTemplate(name: String) {
        _selectedTemplate.value = if (_selectedTemplate.value == name) null else name
    }

    fun setWidth(value: Int?) { _width.value = value }

    fun setHeight(value: Int?) { _height.value = value }

    fun setSteps(value: Int?) { _steps.value = value }

    fun setSeed(value: Long?) { _seed.value = value }

    fun randomizeSeed() { _seed.value = Random.nextLong(1, Int.MAX_VALUE.toLong()) }

    // -- Generation --

    fun generateImage(prompt: String, width: Int?, height: Int?, templateName: String?, seed: Long?, steps: Int?) {
        if (prompt.isBlank() || _isGenerating.value) return
        startGeneration(PendingImageRequest(prompt.trim(), width, height, templateName, seed, steps))
    }

    private fun startGeneration(request: PendingImageRequest) {
        pendingImage = request
        _error.value = null
        _isGenerating.value = true
        _generationStatus.value = appContext.getString(R.string.image_generating_label)
        generationJob = viewModelScope.launch {
            gatewayRepository.genImage(
                request.prompt, request.width, request.height, request.templateName, request.seed, request.steps
            ).onSuccess { bytes ->
                storeImage(request, bytes, newRecordFor(request.prompt))
            }.onFailure { e ->
                when {
                    // The server may still finish the image: the prompt offers to check for it.
                    e.message.orEmpty().contains("timed out", ignoreCase = true) -> {
                        _showTimeoutPrompt.value = true
                        return@launch
                    }
                    // Connection lost: the request stays pending for onReconnected.
                    e is IOException || gatewayRepository.reconnectState.value !is ReconnectState.Idle -> Unit
                    else -> {
                        pendingImage = null
                        _error.value = e.message
                    }
                }
                finishGeneration()
            }
        }
    }

    /** Checks the server for the timed-out image: its record, then its status, then its bytes. */
    fun continuePolling() {
        val request = pendingImage ?: return
        _showTimeoutPrompt.value = false
        pollingJob = viewModelScope.launch {
            repeat(POLL_ATTEMPTS) {
                val record = newRecordFor(request.prompt)
                val bytes = record?.let { fetchFinishedImage(it.getString("promptId")) }
                if (bytes != null) {
                    storeImage(request, bytes, record)
                    return@launch
                }
                delay(POLL_INTERVAL_MS)
            }
            _showTimeoutPrompt.value = true
        }
    }

    private suspend fun fetchFinishedImage(promptId: String): ByteArray? {
        val status = gatewayRepository.imgStatus(promptId).getOrNull()
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        if (status.optString("status") != "COMPLETED") return null
        val image = status.optJSONArray("images")?.optJSONObject(0) ?: return null
        return gatewayRepository.imgView(image.getString("filename"), image.optString("type", "output")).getOrNull()
    }

    private suspend fun storeImage(request: PendingImageRequest, bytes: ByteArray, record: JSONObject?) {
        pendingImage = null
        val entry = ImageHistoryEntry(
            filename = record?.optString("filename").orEmpty(), prompt = request.prompt,
            promptId = record?.optString("promptId"), width = request.width, height = request.height,
            templateName = request.templateName, steps = request.steps, seed = request.seed
        )
        _currentImageFile.value = imageDiskCache.save(entry.id, bytes)
        imageHistoryRepository.addEntry(entry)
        reloadHistory()
        _displayedHistoryIndex.value = null
        finishGeneration()
    }

    fun cancelGeneration() {
        pendingImage = null
        generationJob?.cancel()
        pollingJob?.cancel()
        finishGeneration()
    }

    private fun finishGeneration() {
        _isGenerating.value = false
        _generationStatus.value = null
        _showTimeoutPrompt.value = false
    }

    fun clearError() { _error.value = null }

    // -- Voice input --

    fun startRecording(context: Context) {
        voice.startRecording(context).onFailure { e ->
            _error.value = appContext.getString(R.string.error_recording_failed, e.message ?: "")
        }
    }

    fun stopRecordingAndTranscribe() {
        val audio = voice.stopRecordingForTranscription() ?: run {
            _error.value = appContext.getString(R.string.error_no_recording)
            return
        }
        transcribe(audio, transcriptionLanguage.value.ifEmpty { null }, transcriptionTranslate.value)
    }

    private fun transcribe(audio: RecordedAudio, lang: String?, translate: Boolean) {
        viewModelScope.launch {
            voice.transcribe(audio, lang, translate).onSuccess { text ->
                if (text.isNotEmpty()) {
                    voice.markIdle()
                    _transcribedText.emit(text)
                } else {
                    _error.value = appContext.getString(R.string.error_transcription_empty)
                    voice.markError()
                }
            }.onFailure { e ->
                if (gatewayRepository.reconnectState.value !is ReconnectState.Idle) {
                    pendingTranscribe = PendingTranscribeRequest(audio.filename, audio.data, lang, translate)
                    _error.value = appContext.getString(R.string.error_transcription_queued)
                    voice.markIdle()
                } else {
                    _error.value = appContext.getString(R.string.error_transcription_failed, e.message ?: "")
                    voice.markError()
                }
            }
        }
    }

    fun setTranscriptionLanguage(lang: String) {
        viewModelScope.launch { settingsRepository.setTranscriptionLanguage(lang) }
    }

    fun setAudioMode(value: Boolean) {
        viewModelScope.launch { settingsRepository.setAudioMode(value) }
    }

    fun setAutoSubmitDelay(value: Float) {
        viewModelScope.launch { settingsRepository.setAutoSubmitDelayTenths((value * 10).toInt()) }
    }

    override fun onCleared() {
        super.onCleared()
        voice.cancelRecording()
    }

    companion object {
        private const val POLL_ATTEMPTS = 10
        private const val POLL_INTERVAL_MS = 3000L
    }
}
