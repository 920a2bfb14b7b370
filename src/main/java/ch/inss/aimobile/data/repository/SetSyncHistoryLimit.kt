package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

suspend fun SettingsRepository.setSyncHistoryLimit(limit: Int) {
    // The limit is stored as given, with no range enforced here.
    dataStore.edit { it[SettingsRepository.SYNC_HISTORY_LIMIT] = limit }
}
