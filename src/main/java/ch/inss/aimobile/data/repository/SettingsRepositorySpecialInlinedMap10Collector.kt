package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Same tenths decoding and default as ttsSpeechRateFlow; keep both matching.
 */
internal suspend fun FlowCollector<Float>.emitTtsSpeechRate(prefs: Preferences) {
    emit((prefs[SettingsRepository.TTS_SPEECH_RATE_TENTHS] ?: 10) / 10f)
}
