package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

suspend fun SettingsRepository.setAudioMode(enabled: Boolean) {
    // Runs as one atomic DataStore transaction that replaces any earlier audio setting.
    dataStore.edit { it[SettingsRepository.AUDIO_MODE] = enabled }
}
