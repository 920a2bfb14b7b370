package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value stored under TTS_ENABLED.
 */
internal suspend fun setTtsEnabledPref(prefs: MutablePreferences, enabled: Boolean) {
    prefs[SettingsRepository.TTS_ENABLED] = enabled
}
