package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

suspend fun SettingsRepository.setTranslateOnly(enabled: Boolean) {
    // This suspends the caller while DataStore writes on its own dispatcher.
    dataStore.edit { it[SettingsRepository.TRANSLATE_ONLY] = enabled }
}
