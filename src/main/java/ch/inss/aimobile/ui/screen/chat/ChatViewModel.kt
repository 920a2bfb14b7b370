package ch.inss.aimobile.ui.screen.chat

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.RecordedAudio
import ch.inss.aimobile.data.audio.TtsManager
import ch.inss.aimobile.data.audio.VoiceInputController
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.ChatMessage
import ch.inss.aimobile.data.model.PendingStreamRequest
import ch.inss.aimobile.data.model.PendingTranscribeRequest
import ch.inss.aimobile.data.model.SavedChat
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ReconnectState
import ch.inss.aimobile.data.repository.SettingsRepository
import ch.inss.aimobile.ui.components.WHISPER_LANGUAGES
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@HiltViewModel
class ChatViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository,
    private val chatHistoryRepository: ChatHistoryRepository,
    private val settingsRepository: SettingsRepository,
    private val ttsManager: TtsManager,
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    private var streamJob: Job? = null
    private var agentPollingJob: Job? = null
    /**
     * Navigation argument "mode"; defaults to "chat" when absent.
     */
    private val initialMode: String = savedStateHandle["mode"] ?: "chat"
    private val resumeChatId: String? = savedStateHandle["resumeChatId"]
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _mode = MutableStateFlow(initialMode)
    val mode: StateFlow<String> = _mode.asStateFlow()

    private val _filterList = MutableStateFlow("")
    val filterList: StateFlow<String> = _filterList.asStateFlow()

    private val _filterOr = MutableStateFlow(false)
    val filterOr: StateFlow<Boolean> = _filterOr.asStateFlow()

    private val _chatSaved = MutableStateFlow(false)
    val chatSaved: StateFlow<Boolean> = _chatSaved.asStateFlow()

    // Tracks the currently loaded saved chat so re-saving upserts instead of creating duplicates
    private var currentSavedChatId: String? = null

    private val _pendingStream = MutableStateFlow<PendingStreamRequest?>(null)
    val pendingStream: StateFlow<PendingStreamRequest?> = _pendingStream.asStateFlow()

    /** Exposed so the UI can show reconnect state globally */
    val reconnectState: StateFlow<ReconnectState> = gatewayRepository.reconnectState

    /** Pending transcription to retry after reconnection */
    private var pendingTranscribe: PendingTranscribeRequest? = null

    // Voice input — all recording/transcription logic in VoiceInputController
    private val voice = VoiceInputController(gatewayRepository, viewModelScope)
    val audioState: StateFlow<VoiceInputState> = voice.state

    /**
     * No replay: text emitted while nobody collects is lost.
     */
    private val _transcribedText = MutableSharedFlow<String>()
    val transcribedText: SharedFlow<String> = _transcribedText.asSharedFlow()

    /**
     * Eagerly started so .value holds the stored setting once loaded. Until then the given default
     * is returned.
     */
    val transcriptionLanguage: StateFlow<String> = settingsRepository.transcriptionLanguage
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val transcriptionTranslate: StateFlow<Boolean> = settingsRepository.transcriptionTranslate
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val translateOnly: StateFlow<Boolean> = settingsRepository.translateOnly
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val audioMode: StateFlow<Boolean> = settingsRepository.audioMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Auto-submit delay in seconds */
    // Each collect re-collects the source and scales every value by one tenth.
    val autoSubmitDelay: StateFlow<Float> = settingsRepository.autoSubmitDelayTenths
        .map { it / 10f }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 3f)

    val autocorrectDisabled: StateFlow<Boolean> = settingsRepository.autocorrectDisabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _agentEnabled = MutableStateFlow(false)
    val agentEnabled: StateFlow<Boolean> = _agentEnabled.asStateFlow()

    /** Session ID for the current agent chat session (reused across messages) */
    private var agentSessionId: String? = null

    /** True while TTS is actively speaking — used to show a stop button in the UI */
    private val _isTtsSpeaking = MutableStateFlow(false)
    val isTtsSpeaking: StateFlow<Boolean> = _isTtsSpeaking.asStateFlow()

    /** Text pending TTS after background transcription completes */
    private var pendingTtsText: String? = null

    private var currentAssistantContent = StringBuilder()
    private var lastSentMessage = ""
    private var streamHadError = false

    init {
        // Load saved chat if resuming from history
        if (resumeChatId != null) {
            loadSavedChat(resumeChatId)
        }

        // Observe reconnect state — auto-retry transcription when reconnected
        viewModelScope.launch {
            // A reconnect counts only as a return to Idle after at least one non-Idle state. The
            // StateFlow's first Idle value therefore never triggers a retry, and each outage
            // retries once.
            var seenNonIdle = false
            gatewayRepository.reconnectState.collect { state ->
                if (state !is ReconnectState.Idle) {
                    seenNonIdle = true
                } else if (seenNonIdle) {
                    // Was disconnected, now Idle = fresh connection established.
                    seenNonIdle = false
                    onReconnected()
                }
            }
        }

        // Handle normal connected transitions (e.g. after initial connection)
        viewModelScope.launch {
            // Seeded with the current value because collect first replays that same value. Without
            // this, an already-connected gateway would look like a fresh connect on the first
            // emission.
            var wasConnected = gatewayRepository.connected.value
            gatewayRepository.connected.collect { connected ->
                if (connected && !wasConnected) {
                    // Just reconnected — check for pending stream and retry it
                    val pending = gatewayRepository.getAndClearPendingStream()
                    if (pending != null) {
                        // Only a non-null value is assigned, so an existing prompt is not cleared
                        // by an empty check.
                        _pendingStream.value = pending
                    }
                } else if (!connected && wasConnected) {
                    // Only a true-to-false edge cancels jobs; a repeated false finds the flag already cleared.
                    // Just disconnected — cancel any in-flight streaming
                    cancelInFlightJobs()
                    // A disconnect can leave a stored pending stream. It is surfaced here as well,
                    // so the UI can offer a resend without waiting for the connection to return.
                    val pending = gatewayRepository.getAndClearPendingStream()
                    if (pending != null) {
                        _pendingStream.value = pending
                    }
                }
                wasConnected = connected
            }
        }
    }

    /**
     * Read from the current caps on each access; the UI does not observe it as a flow.
     */
    val hasAudioCapability: Boolean
        get() = gatewayRepository.caps.value.contains("audio")

    val hasAgentCapability: Boolean
        get() = gatewayRepository.caps.value.contains("agent")

    fun toggleAgent(enabled: Boolean) {
        _agentEnabled.value = enabled
        if (!enabled) {
            agentPollingJob?.cancel()
            agentPollingJob = null
        }
    }

    /** Cancel any in-flight streaming and polling jobs to prevent stale data after reconnect */
    private fun cancelInFlightJobs() {
        streamJob?.cancel()
        streamJob = null
        agentPollingJob?.cancel()
        agentPollingJob = null
        if (_isStreaming.value) {
            _isStreaming.value = false
        }
    }

    /** Called when WS reconnects — retry any pending transcription */
    private fun onReconnected() {
        // Take-and-clear, so a later reconnect does not retry the same audio twice.
        val pt = pendingTranscribe ?: return
        pendingTranscribe = null
        retryTranscribe(pt)
    }

    private fun retryTranscribe(pending: PendingTranscribeRequest) {
        val audio = RecordedAudio(pending.filename, pending.audioData)
        viewModelScope.launch {
            val result = voice.transcribe(audio, pending.language, pending.translate)
            result.onSuccess { text ->
                if (text.isNotEmpty()) {
                    voice.markIdle()
                    _transcribedText.emit(text)
                } else {
                    _error.value = appContext.getString(R.string.error_transcription_empty)
                    voice.markError()
                }
            }.onFailure { e ->
                _error.value = appContext.getString(R.string.error_transcription_failed, e.message ?: "")
                voice.markError()
            }
        }
    }

    fun updateMode(newMode: String) {
        _mode.value = newMode
    }

    fun updateFilterList(value: String) {
        _filterList.value = value
    }

    fun toggleFilterOr() {
        _filterOr.value = !_filterOr.value
    }

    fun updateTranscriptionLanguage(value: String) {
        viewModelScope.launch { settingsRepository.setTranscriptionLanguage(value) }
    }

    fun updateTranscriptionTranslate(value: Boolean) {
        viewModelScope.launch { settingsRepository.setTranscriptionTranslate(value) }
    }

    fun updateTranslateOnly(value: Boolean) {
        viewModelScope.launch { settingsRepository.setTranslateOnly(value) }
    }

    fun updateAudioMode(value: Boolean) {
        viewModelScope.launch { settingsRepository.setAudioMode(value) }
    }

    fun updateAutoSubmitDelay(value: Float) {
        // Stored as whole tenths, truncated. For example, 2.5 becomes 25 and 0.37 becomes 3, which
        // reads back as 0.3 s.
        val tenths = (value * 10).toInt()
        viewModelScope.launch { settingsRepository.setAutoSubmitDelayTenths(tenths) }
    }

    fun clearError() {
        _error.value = null
    }

    fun clearSavedFlag() {
        _chatSaved.value = false
    }

    fun retryConnect() {
        gatewayRepository.retryConnect()
    }

    fun clearPendingStream() {
        _pendingStream.value = null
    }

    fun resendPendingMessage() {
        // Cleared first so a repeated tap cannot resend the same message twice.
        val pending = _pendingStream.value ?: return
        _pendingStream.value = null
        _mode.value = pending.mode
        pending.filter?.let { _filterList.value = it }
        pending.filterOr?.let { _filterOr.value = it }
        // Remove the last user message and optional error reply so we can re-send cleanly
        val msgs = _messages.value.toMutableList()
        // Order matters: the error reply sits after the user message, so it is removed first. Then
        // the user message is removed, because sendMessage adds it again.
        if (msgs.lastOrNull()?.isError == true) msgs.removeAt(msgs.lastIndex)
        if (msgs.lastOrNull()?.role == "user") msgs.removeAt(msgs.lastIndex)
        _messages.value = msgs
        sendMessage(pending.text)
    }

    fun sendMessage(text: String) {
        // Blank input and sends during an active stream are ignored.
        if (text.isBlank() || _isStreaming.value) return
        stopTts()

        if (_agentEnabled.value) {
            sendAgentMessage(text.trim())
            return
        }

        val userMessage = ChatMessage(role = "user", content = text.trim())
        _messages.value = _messages.value + userMessage

        // In translate-only mode the visible user message shows the raw text, while the gateway
        // gets an instruction prompt. Codes not found in WHISPER_LANGUAGES fall back to "English".
        val chatText = if (translateOnly.value) {
            val langCode = transcriptionLanguage.value
            val langName = WHISPER_LANGUAGES.firstOrNull { it.first == langCode }?.second ?: "English"
            "Translate the following text to $langName. Reply with only the translation, nothing else.\n\n${text.trim()}"
        } else {
            text.trim()
        }

        // Holds the trimmed user text, not the translate prompt. A resend goes through
        // sendMessage, which wraps it again if translateOnly is still on.
        lastSentMessage = text.trim()

        // Add placeholder assistant message for streaming
        currentAssistantContent = StringBuilder()
        streamHadError = false
        val assistantMessage = ChatMessage(role = "assistant", content = "", isStreaming = true)
        _messages.value = _messages.value + assistantMessage

        _isStreaming.value = true

        val sid = gatewayRepository.sessionId(_mode.value)
        // Translate-only always goes through chat, ignoring the current mode and the docs filter.
        val flow = if (translateOnly.value) {
            gatewayRepository.chat(chatText, sessionId = sid)
        } else {
            when (_mode.value) {
                "chat" -> gatewayRepository.chat(chatText, sessionId = sid)
                "docs" -> {
                    // filterOr is sent only together with a non-empty filter. With no filter, both
                    // are null.
                    val filterStr = _filterList.value.trim().takeIf { it.isNotEmpty() }
                    val orVal = if (filterStr != null) _filterOr.value else null
                    gatewayRepository.askDocs(chatText, filterStr, orVal, sessionId = sid)
                }
                "dev" -> gatewayRepository.askDev(chatText, sessionId = sid)
                else -> gatewayRepository.chat(chatText, sessionId = sid)
            }
        }

        streamJob = viewModelScope.launch {
            // Because catch sits before onCompletion, a handled error completes normally, after its
            // handler ran.
            flow
                .catch { e ->
                    streamHadError = true
                    // Partial output is dropped, so the message shows only the error text.
                    currentAssistantContent.clear()
                    val isConnLost = gatewayRepository.reconnectState.value !is ReconnectState.Idle
                    // Any non-Idle reconnect state counts as lost. With a message to resend, the request is
                    // parked; otherwise, including an empty last message, the exception text shows.
                    if (isConnLost && lastSentMessage.isNotEmpty()) {
                        _pendingStream.value = PendingStreamRequest(
                            _mode.value,
                            lastSentMessage,
                            _filterList.value.trim().ifEmpty { null },
                            _filterOr.value
                        )
                        currentAssistantContent.append("Connection lost. Tap ‘Resend’ when reconnected.")
                    } else {
                        currentAssistantContent.append(e.message ?: "Stream error")
                    }
                }
                .onCompletion {
                    _isStreaming.value = false
                    updateLastAssistantMessage(false, streamHadError)
                    // Speech runs in its own viewModelScope coroutine, so completion doesn't wait for it;
                    // errors and empty replies are never spoken.
                    if (!streamHadError && currentAssistantContent.isNotEmpty())
                        viewModelScope.launch { speakStreamedReply() }
                }
                .collect { result ->
                    try {
                        // Every emitted item must be a JSON object with a "type" field. Any exception
                        // while parsing or handling an event is caught below, and that event is
                        // skipped without ending the stream.
                        val json = JSONObject(result)
                        when (json.getString("type")) {
                            "progress" -> {
                                updateLastAssistantMessage(streaming = true)
                            }
                            "token" -> {
                                // Each chunk is appended to the shared buffer before the last assistant message updates.
                                currentAssistantContent.append(json.getString("content"))
                                updateLastAssistantMessage(streaming = true)
                            }
                            "error" -> {
                                streamHadError = true
                                currentAssistantContent.append(json.getString("content"))
                                updateLastAssistantMessage(streaming = false, isError = true)
                                // Store pending stream so we can resume after error
                                val needsReconnect = gatewayRepository.reconnectState.value !is ReconnectState.Idle
                                // filter and filterOr are stored as null. resendPendingMessage only
                                // overwrites those fields when they are non-null, so a resend keeps
                                // whatever filter is current at that time.
                                gatewayRepository.storePendingStream(
                                    message = lastSentMessage,
                                    mode = _mode.value,
                                    europ = false,
                                    filter = null,
                                    filterOr = null,
                                    needsReconnect = needsReconnect
                                )
                                _isStreaming.value = false
                            }
                            "done" -> {
                                updateLastAssistantMessage(streaming = false)
                                // Clear stored pending stream on success
                                gatewayRepository.clearPendingStream()
                                _isStreaming.value = false
                            }
                            else -> {}
                        }
                    } catch (_: Exception) {
                        // Non-JSON line — ignore malformed SSE data
                    }
                }
        }
    }

    private fun updateLastAssistantMessage(streaming: Boolean, isError: Boolean = false) {
        val msgs = _messages.value.toMutableList()
        val lastIndex = msgs.lastIndex
        // Only a trailing assistant message is edited. If the list was cleared or ends with a user
        // message, the update is dropped.
        if (lastIndex >= 0 && msgs[lastIndex].role == "assistant") {
            msgs[lastIndex] = msgs[lastIndex].copy(
                content = currentAssistantContent.toString(),
                isStreaming = streaming,
                isError = isError
            )
            _messages.value = msgs
        }
    }

    fun saveChat() {
        val msgs = _messages.value
        if (msgs.isEmpty()) return
        // The title is the first user message cut to 60 characters, or "Chat" if there is no user
        // message.
        val title = msgs.firstOrNull { it.role == "user" }?.content?.take(60) ?: "Chat"
        val messagesJson = serializeMessages(msgs)
        val sid = gatewayRepository.sessionId(_mode.value)
        // Reuse existing ID to upsert — prevents duplicates when re-saving a loaded chat
        val saved = SavedChat(
            id = currentSavedChatId ?: UUID.randomUUID().toString(),
            sessionId = sid,
            mode = _mode.value,
            title = title,
            messagesJson = messagesJson
        )
        // Set before the coroutine runs, so a second save right away reuses the same id instead of
        // creating another entry.
        currentSavedChatId = saved.id
        viewModelScope.launch {
            chatHistoryRepository.save(saved)
            _chatSaved.value = true
            // Also push to server history
            val serverEnabled = settingsRepository.isServerHistoryEnabled()
            // The server copy is pushed only after the local save, and only when server history is
            // enabled and the user is logged in.
            if (serverEnabled && gatewayRepository.isLoggedIn.value) {
                chatHistoryRepository.pushChatToServer(saved, gatewayRepository)
            }
        }
    }

    // -- Saved chat loading --

    fun loadSavedChat(chatId: String) {
        viewModelScope.launch {
            val saved = chatHistoryRepository.getById(chatId) ?: return@launch
            currentSavedChatId = saved.id
            _mode.value = saved.mode
            _messages.value = deserializeMessages(saved.messagesJson)
            // Restoring the saved session id lets further messages continue the same server-side
            // conversation for that mode.
            gatewayRepository.restoreSession(saved.mode, saved.sessionId)
        }
    }

    // -- TTS --

    private suspend fun speakStreamedReply() {
        if (!settingsRepository.isTtsEnabled()) return
        _isTtsSpeaking.value = true
        val fullText = currentAssistantContent.toString()
        // Texts over 500 characters are summarized first; a failed summary falls back to the full
        // text.
        val spoken = if (fullText.length > TTS_SUMMARIZE_THRESHOLD)
            gatewayRepository.summarize(fullText).getOrDefault(fullText)
        else fullText
        // If the user is recording or transcribing, hold the text instead of speaking it now.
        if (voice.state.value == VoiceInputState.RECORDING ||
            voice.state.value == VoiceInputState.TRANSCRIBING
        ) {
            // The text is only held, not played, so the speaking flag is cleared.
            _isTtsSpeaking.value = false
            pendingTtsText = spoken
        } else {
            speakTts(spoken)
        }
    }

    private fun speakTts(text: String) {
        ttsManager.setLanguage(transcriptionLanguage.value)
        viewModelScope.launch { ttsManager.setSpeechRate(settingsRepository.ttsSpeechRate.first()) }
        _isTtsSpeaking.value = true
        // The completion callback clears the speaking flag when speech ends.
        ttsManager.speak(text) { _isTtsSpeaking.value = false }
    }

    private fun speakPendingTts() {
        val text = pendingTtsText ?: return
        pendingTtsText = null
        speakTts(text)
    }

    fun stopTts() {
        if (_isTtsSpeaking.value) {
            ttsManager.stop()
            _isTtsSpeaking.value = false
        }
        // Cleared even when nothing is speaking, so queued text is not spoken later.
        pendingTtsText = null
    }

    // -- Voice input --

    fun startRecording(context: Context) {
        stopTts()
        voice.startRecording(context).onFailure { e ->
            _error.value = appContext.getString(R.string.error_recording_failed, e.message ?: "")
        }
    }

    fun stopRecordingAndTranscribe() {
        val audio = voice.stopRecordingForTranscription() ?: run {
            _error.value = appContext.getString(R.string.error_no_recording)
            return
        }

        // An empty language setting is passed as null rather than as an empty code.
        val lang = transcriptionLanguage.value.ifEmpty { null }

        if (translateOnly.value) {
            translateOnlyFlow(audio, lang)
        } else {
            normalTranscribeFlow(audio, lang)
        }
    }

    /** Normal voice input — transcribe and insert into text field. */
    private fun normalTranscribeFlow(audio: RecordedAudio, lang: String?) {
        viewModelScope.launch {
            val translate = transcriptionTranslate.value
            val result = voice.transcribe(audio, lang, translate)
            result.onSuccess { text ->
                if (text.isNotEmpty()) {
                    voice.markIdle()
                    _transcribedText.emit(text)
                    speakPendingTts()
                } else {
                    _error.value = appContext.getString(R.string.error_transcription_empty)
                    voice.markError()
                }
            }.onFailure { e ->
                val reconnecting = gatewayRepository.reconnectState.value !is ReconnectState.Idle
                if (reconnecting) {
                    pendingTranscribe = PendingTranscribeRequest(audio.filename, audio.data, lang, translate)
                    _error.value = appContext.getString(R.string.error_transcription_queued)
                    voice.markIdle()
                    speakPendingTts()
                } else {
                    _error.value = appContext.getString(R.string.error_transcription_failed, e.message ?: "")
                    voice.markError()
                }
            }
        }
    }

    /** Translate Only — transcribe + translate, show ONLY the result as a chat message. */
    private fun translateOnlyFlow(audio: RecordedAudio, targetLang: String?) {
        viewModelScope.launch {
            val result = voice.transcribe(audio, targetLang, translate = true)
            // In this flow the result becomes an assistant message on its own. No user message is
            // added and no chat request is sent.
            result.onSuccess { translated ->
                if (translated.isNotEmpty()) {
                    _messages.value = _messages.value + ChatMessage(role = "assistant", content = translated)
                    voice.markIdle()
                    speakPendingTts()
                } else {
                    _error.value = appContext.getString(R.string.error_transcription_empty)
                    voice.markError()
                }
            }.onFailure { e ->
                _error.value = appContext.getString(R.string.error_transcription_failed, e.message ?: "")
                voice.markError()
            }
        }
    }

    fun cancelRecording() {
        voice.cancelRecording()
    }

    // -- Agent mode --

    private fun sendAgentMessage(text: String) {
        val userMessage = ChatMessage(role = "user", content = text)
        _messages.value = _messages.value + userMessage
        _isStreaming.value = true

        agentPollingJob = viewModelScope.launch {
            try {
                // Create session if we don't have one
                if (agentSessionId == null) {
                    val title = if (_mode.value == "dev") "Dev session" else "Chat session"
                    val result = gatewayRepository.createSession(title, initialMessage = text)
                    // onFailure runs inline, so return@launch leaves the whole coroutine. Past
                    // this point result is a success and getOrThrow cannot throw.
                    result.onFailure { e ->
                        _error.value = e.message
                        _isStreaming.value = false
                        return@launch
                    }
                    val json = JSONObject(result.getOrThrow())
                    agentSessionId = json.getString("id")
                } else {
                    val result = gatewayRepository.sendSessionMessage(agentSessionId!!, text)
                    result.onFailure { e ->
                        _error.value = e.message
                        _isStreaming.value = false
                        return@launch
                    }
                }

                pollForAgentResponse()
            } catch (e: Exception) {
                // A cancelled poll (agent off, chat cleared, connection lost) shows no error.
                if (e !is CancellationException) _error.value = e.message
                _isStreaming.value = false
            }
        }
    }

    private suspend fun pollForAgentResponse() {
        val sessionId = agentSessionId ?: return
        val messageCountBefore = _messages.value.size

        // Poll every 1 second, up to 120 times (2 minutes)
        for (i in 1..120) {
            delay(1000)
            val result = gatewayRepository.getSessionDetail(sessionId)
            if (result.isSuccess) {
                val json = JSONObject(result.getOrThrow())
                val messages = json.optJSONArray("messages")
                // Only the newest server message is inspected. Polling continues while it is still
                // the user's message, and stops at the first one with role "agent".
                if (messages != null && messages.length() > 0) {
                    // Get the last message from the detail response
                    val lastMsg = messages.getJSONObject(messages.length() - 1)
                    val role = lastMsg.getString("role")
                    if (role == "agent") {
                        // Agent responded — add the response
                        val content = lastMsg.getString("content")
                        val agentMsg = ChatMessage(role = "assistant", content = content, isAgent = true)
                        _messages.value = _messages.value + agentMsg
                        _isStreaming.value = false
                        return
                    }
                }
            }
        }

        // Timeout
        _error.value = appContext.getString(R.string.error_agent_timeout)
        _isStreaming.value = false
    }

    fun clearChat() {
        streamJob?.cancel()
        agentPollingJob?.cancel()
        // Dropping the agent session makes the next agent message create a new one. rotateSession
        // starts a fresh gateway session for the current mode.
        agentSessionId = null
        _messages.value = emptyList()
        _isStreaming.value = false
        _error.value = null
        currentSavedChatId = null
        gatewayRepository.rotateSession(_mode.value)
    }

    override fun onCleared() {
        super.onCleared()
        streamJob?.cancel()
        // Recording and speech are stopped here because they outlive the cleared ViewModel
        // otherwise.
        voice.cancelRecording()
        ttsManager.stop()
        _isTtsSpeaking.value = false
    }

    // -- Serialization helpers --

    private fun serializeMessages(messages: List<ChatMessage>): String {
        val arr = JSONArray()
        for (m in messages) {
            // Error replies are not persisted. Only id, role, content and timestamp are written,
            // so isAgent and isError are not restored on load.
            if (m.isError) continue
            val obj = JSONObject().apply {
                put("id", m.id)
                put("role", m.role)
                put("content", m.content)
                put("timestamp", m.timestamp)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    private fun deserializeMessages(json: String): List<ChatMessage> {
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                ChatMessage(
                    id = obj.getString("id"),
                    role = obj.getString("role"),
                    content = obj.getString("content"),
                    isStreaming = false,
                    timestamp = obj.optLong("timestamp", 0)
                )
            }
        } catch (_: Exception) {
            // Malformed stored JSON yields an empty chat rather than a crash.
            emptyList()
        }
    }

    companion object {
        /** Replies longer than this many characters are summarized before TTS reads them. */
        private const val TTS_SUMMARIZE_THRESHOLD = 500
    }
}
