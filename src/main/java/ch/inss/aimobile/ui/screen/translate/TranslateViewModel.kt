/*
 * Holds the translation screen's state as one TranslateState flow, which every handler replaces
 * with a modified copy, and passes through the voice input state of a VoiceInputController. On
 * creation it reads the saved source and target codes once and fetches the language list from the
 * gateway. translate sends the trimmed input, parses the JSON reply and puts a history entry at
 * the front of an in-memory list. Manual and restored language choices are also written back to
 * the settings repository in separate coroutines. Recorded audio is transcribed into the input
 * field.
 */
package ch.inss.aimobile.ui.screen.translate

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.data.audio.VoiceInputController
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

@HiltViewModel
class TranslateViewModel @Inject constructor(
    private val gatewayRepository: GatewayRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    companion object {
        private const val TAG = "TranslateViewModel"
    }

    private val _state = MutableStateFlow(TranslateState())
    val state: StateFlow<TranslateState> = _state.asStateFlow()

    /**
     * The controller runs its work in viewModelScope, so that work is cancelled when this view
     * model is cleared.
     */
    private val voice = VoiceInputController(gatewayRepository, viewModelScope)
    val voiceState: StateFlow<VoiceInputState> = voice.state

    init {
        // Only the first value of each settings flow is taken, so later changes to the stored
        // codes are not observed here.
        viewModelScope.launch {
            val src = settingsRepository.translateSourceLang.first()
            val tgt = settingsRepository.translateTargetLang.first()
            _state.value = _state.value.copy(sourceCode = src, targetCode = tgt)
        }
        loadLanguages()
    }

    /**
     * This can be called again to retry. Success clears langError, and failure keeps the previous
     * languages and stores the exception message.
     */
    fun loadLanguages() {
        viewModelScope.launch {
            gatewayRepository.getTranslateLanguages()
                .onSuccess { json ->
                    val langs = parseLanguages(json)
                    _state.value = _state.value.copy(languages = langs, langError = null)
                }
                .onFailure { e ->
                    Log.w(TAG, "loadLanguages failed: ${e.message}")
                    _state.value = _state.value.copy(langError = e.message)
                }
        }
    }

    /**
     * Editing the input clears any translate error but leaves the last output in place.
     */
    fun onInputChanged(text: String) { _state.value = _state.value.copy(inputText = text, translateError = null) }

    fun onSourceChanged(code: String) {
        _state.value = _state.value.copy(sourceCode = code)
        // The screen state changes at once, and the save runs in its own coroutine without being
        // awaited.
        viewModelScope.launch { settingsRepository.setTranslateSourceLang(code) }
    }

    fun onTargetChanged(code: String) {
        _state.value = _state.value.copy(targetCode = code)
        viewModelScope.launch { settingsRepository.setTranslateTargetLang(code) }
    }

    fun swapLanguages() {
        val s = _state.value
        // With "auto" as source the swap would put "auto" into targetCode, so the call does
        // nothing. A successful swap is not saved to settings.
        if (s.sourceCode == "auto") return
        _state.value = s.copy(
            sourceCode = s.targetCode,
            targetCode = s.sourceCode,
            inputText = s.outputText,
            outputText = s.inputText,
            detectedSource = null,
            provider = null,
        )
    }

    fun translate() {
        val s = _state.value
        // This ignores blank input and a second request while one is still loading.
        if (s.inputText.isBlank() || s.isLoading) return
        // The request below uses the captured s, so edits made while it runs do not change the
        // text, source or target that are sent.
        _state.value = s.copy(isLoading = true, translateError = null, outputText = "", detectedSource = null, provider = null)
        viewModelScope.launch {
            gatewayRepository.translate(s.inputText.trim(), s.sourceCode, s.targetCode)
                // A body that is not JSON becomes a failure, shown as the translate error below.
                .mapCatching { json -> JSONObject(json) }
                .onSuccess { obj ->
                    val translated = obj.optString("translatedText", "")
                    // optString returns the text "null" for a JSON null, so that text is dropped
                    // along with the empty string and leaves detectedSource null.
                    val detected = obj.optString("detectedSourceLanguage").takeIf { it.isNotEmpty() && it != "null" }
                    // A missing provider stays null in the state but is recorded as
                    // "libretranslate" in the history entry.
                    val provider = obj.optString("provider").takeIf { it.isNotEmpty() }
                    // The id joins the current millis with a random number from 0 to 9999, for
                    // example "12345-678", to make clashes within one millisecond unlikely.
                    val entry = TranslateHistoryEntry(
                        id = "${System.currentTimeMillis()}-${(0..9999).random()}",
                        timestamp = System.currentTimeMillis(),
                        sourceText = s.inputText.trim(),
                        sourceLang = s.sourceCode,
                        targetLang = s.targetCode,
                        translatedText = translated,
                        provider = provider ?: "libretranslate",
                    )
                    // Newest entry first, history capped at 20 entries
                    val history = (listOf(entry) + _state.value.history).take(20)
                    // This copies the current state, not s, so any input typed during the request
                    // is kept.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        outputText = translated,
                        detectedSource = detected,
                        provider = provider,
                        translateError = null,
                        history = history,
                    )
                }
                .onFailure { e ->
                    Log.w(TAG, "translate failed: ${e.message}")
                    // Resetting isLoading lets translate run again after an error.
                    _state.value = _state.value.copy(isLoading = false, translateError = e.message)
                }
        }
    }

    fun startRecording(context: Context) {
        // A failure is only logged, and TranslateState does not change.
        voice.startRecording(context).onFailure { e ->
            Log.w(TAG, "startRecording failed: ${e.message}")
        }
    }

    fun stopAndTranscribe() {
        // When the controller hands back no audio, no transcription starts.
        val audio = voice.stopRecordingForTranscription() ?: return
        // "auto" is sent as a null language rather than as a code.
        val lang = _state.value.sourceCode.takeIf { it != "auto" }
        viewModelScope.launch {
            voice.transcribe(audio, language = lang, translate = false)
                .onSuccess { text ->
                    if (text.isEmpty()) {
                        // An empty transcript counts as an error, and the input text is left
                        // unchanged.
                        voice.markError()
                    } else {
                        voice.markIdle()
                        _state.value = _state.value.copy(inputText = text, translateError = null)
                    }
                }
                .onFailure { e ->
                    Log.w(TAG, "transcribe failed: ${e.message}")
                    voice.markError()
                }
        }
    }

    fun clearHistory() { _state.value = _state.value.copy(history = emptyList()) }

    fun restoreFromHistory(entry: TranslateHistoryEntry) {
        // Restoring a history entry clears the output, so the user has to translate again to see a
        // result.
        _state.value = _state.value.copy(
            sourceCode = entry.sourceLang,
            targetCode = entry.targetLang,
            inputText = entry.sourceText,
            outputText = "",
            detectedSource = null,
            provider = null,
            translateError = null,
        )
        viewModelScope.launch { settingsRepository.setTranslateSourceLang(entry.sourceLang) }
        viewModelScope.launch { settingsRepository.setTranslateTargetLang(entry.targetLang) }
    }

    /**
     * Any malformed response or missing field yields an empty list, so loadLanguages then reports
     * success with no languages and no langError.
     */
    private fun parseLanguages(json: String): List<TranslateLanguage> {
        // A missing "languages" array, or an item without "code" or "name", throws inside this
        // block and falls through to the catch.
        return try {
            val obj = JSONObject(json)
            val arr = obj.getJSONArray("languages")
            (0 until arr.length()).map { i ->
                val item = arr.getJSONObject(i)
                TranslateLanguage(code = item.getString("code"), name = item.getString("name"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "parseLanguages failed: ${e.message}")
            emptyList()
        }
    }
}
