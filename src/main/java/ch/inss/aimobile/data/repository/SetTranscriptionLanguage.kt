package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

suspend fun SettingsRepository.setTranscriptionLanguage(lang: String) {
    // Any string is stored unchanged, without trimming or a format check.
    dataStore.edit { it[SettingsRepository.TRANSCRIPTION_LANGUAGE] = lang }
}
