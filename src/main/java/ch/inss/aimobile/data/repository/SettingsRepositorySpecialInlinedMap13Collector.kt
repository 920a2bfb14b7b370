package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Missing key yields "de"; writers store exactly what setTranslateTargetLangPref got.
 */
internal suspend fun FlowCollector<String>.emitTranslateTargetLang(prefs: Preferences) {
    emit(prefs[SettingsRepository.TRANSLATE_TARGET_LANG] ?: "de")
}
