package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

suspend fun SettingsRepository.setTranscriptionTranslate(translate: Boolean) {
    // Overwrites any previous value for this key in one atomic edit.
    dataStore.edit { it[SettingsRepository.TRANSCRIPTION_TRANSLATE] = translate }
}
