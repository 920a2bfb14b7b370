package ch.inss.aimobile.data.audio

/**
 * Represents the voice input state machine.
 *
 * IDLE → RECORDING → TRANSCRIBING → IDLE
 * On failure: ERROR → IDLE (after a delay)
 */
enum class VoiceInputState {
    /** No recording in progress. */
    IDLE,
    /** Microphone is recording. */
    RECORDING,
    /** Audio is being transcribed. */
    TRANSCRIBING,
    /** Recording could not start or transcription failed. */
    ERROR
}
