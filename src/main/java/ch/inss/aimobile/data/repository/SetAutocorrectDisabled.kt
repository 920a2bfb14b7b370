package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

suspend fun SettingsRepository.setAutocorrectDisabled(disabled: Boolean) {
    // The key stores the disabled state, so true means autocorrect is off.
    dataStore.edit { it[SettingsRepository.AUTOCORRECT_DISABLED] = disabled }
}
