package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stored as whole tenths, truncated: 1.25 becomes 12, read back 1.2.
 */
internal suspend fun setTtsSpeechRatePref(prefs: MutablePreferences, rate: Float) {
    prefs[SettingsRepository.TTS_SPEECH_RATE_TENTHS] = (rate * 10).toInt()
}
