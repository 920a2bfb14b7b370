package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.edit

suspend fun SettingsRepository.setTranslateSourceLang(lang: String) {
    // The language string is stored unchanged, without trimming or validation.
    dataStore.edit { it[SettingsRepository.TRANSLATE_SOURCE_LANG] = lang }
}
