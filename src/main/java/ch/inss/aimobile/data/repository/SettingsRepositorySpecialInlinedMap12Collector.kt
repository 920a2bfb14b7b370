package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Default "auto" must stay equal to translateSourceLangFlow's default.
 */
internal suspend fun FlowCollector<String>.emitTranslateSourceLang(prefs: Preferences) {
    emit(prefs[SettingsRepository.TRANSLATE_SOURCE_LANG] ?: "auto")
}
