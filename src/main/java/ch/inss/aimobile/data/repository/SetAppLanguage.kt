package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

/**
 * Persist the user's in-app language choice.
 *
 * @param tag language tag to store as-is.
 */
suspend fun SettingsRepository.setAppLanguage(tag: String) {
    // The edit call suspends until the new value has been persisted.
    dataStore.edit { it[SettingsRepository.APP_LANGUAGE] = tag }
}
