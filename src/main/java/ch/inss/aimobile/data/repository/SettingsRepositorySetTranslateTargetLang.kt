package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value; the string is stored as given, unchecked.
 */
internal suspend fun setTranslateTargetLangPref(prefs: MutablePreferences, lang: String) {
    prefs[SettingsRepository.TRANSLATE_TARGET_LANG] = lang
}
