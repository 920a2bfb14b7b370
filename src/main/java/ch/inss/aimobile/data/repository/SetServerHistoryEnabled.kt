package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

suspend fun SettingsRepository.setServerHistoryEnabled(enabled: Boolean) {
    // Completes only after DataStore has written the new value to disk.
    dataStore.edit { it[SettingsRepository.SERVER_HISTORY_ENABLED] = enabled }
}
