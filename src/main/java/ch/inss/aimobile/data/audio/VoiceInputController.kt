package ch.inss.aimobile.data.audio

import android.content.Context
import android.util.Log
import ch.inss.aimobile.data.repository.GatewayRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns the voice input state machine and transcription logic.
 */
class VoiceInputController(
    private val gatewayRepository: GatewayRepository,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "VoiceInputController"
        private const val ERROR_RESET_DELAY_MS = 3000L
    }

    private val recorder = AudioRecorderManager()

    private val _state = MutableStateFlow(VoiceInputState.IDLE)
    val state: StateFlow<VoiceInputState> = _state.asStateFlow()

    /** Start recording. Returns a Result so the caller can surface errors. */
    fun startRecording(context: Context): Result<Unit> = try {
        recorder.startRecording(context)
        // State changes only after the recorder has started; if start throws, it becomes ERROR
        // instead.
        _state.value = VoiceInputState.RECORDING
        Result.success(Unit)
    } catch (e: Exception) {
        Log.w(TAG, "startRecording failed: ${e.message}")
        _state.value = VoiceInputState.ERROR
        scheduleErrorReset()
        Result.failure(e)
    }

    /**
     * Stop recording and return the recorded audio bytes, or null if recording
     * produced no usable file. Transitions state to TRANSCRIBING on success.
     */
    fun stopRecordingForTranscription(): RecordedAudio? {
        val file = recorder.stopRecording()
        if (file == null) {
            // A missing file returns to IDLE rather than ERROR, so no error reset is scheduled.
            _state.value = VoiceInputState.IDLE
            return null
        }
        _state.value = VoiceInputState.TRANSCRIBING
        // Bytes are read before the file is deleted, so the audio then lives only in memory.
        return RecordedAudio(file.name, file.readBytes()).also { file.delete() }
    }

    /**
     * Send recorded audio to the gateway for transcription.
     * Returns the extracted text.
     */
    suspend fun transcribe(
        audio: RecordedAudio,
        language: String?,
        translate: Boolean = false
    ): Result<String> {
        _state.value = VoiceInputState.TRANSCRIBING
        // Leaves the state at TRANSCRIBING on both success and failure; the caller must then call
        // markIdle or markError.
        return gatewayRepository.transcribe(audio.filename, audio.data, language, translate)
            .map { raw -> parseTranscriptionText(raw) }
    }

    /** Aborts recording without returning audio. */
    fun cancelRecording() {
        recorder.cancelRecording()
        _state.value = VoiceInputState.IDLE
    }

    /** Resets the state to IDLE. */
    fun markIdle() { _state.value = VoiceInputState.IDLE }

    /** Sets the state to ERROR and schedules a reset to IDLE. */
    fun markError() {
        _state.value = VoiceInputState.ERROR
        scheduleErrorReset()
    }

    // ----- Private -----

    private fun scheduleErrorReset() {
        scope.launch {
            delay(ERROR_RESET_DELAY_MS)
            // Resets only if the state is still ERROR, so a recording or transcription started
            // during the delay is not overwritten.
            if (_state.value == VoiceInputState.ERROR) _state.value = VoiceInputState.IDLE
        }
    }

    /**
     * Uses the "text" field of a JSON body, else the raw body, then trims. Example: {"text":" hi
     * "} gives "hi"; plain "hello\n" gives "hello".
     */
    private fun parseTranscriptionText(raw: String): String =
        runCatching { JSONObject(raw).optString("text", raw) }.getOrDefault(raw).trim()
}
