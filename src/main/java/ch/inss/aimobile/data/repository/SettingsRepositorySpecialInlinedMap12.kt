package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Missing key yields "auto"; emits on every preferences change.
 */
internal fun Flow<Preferences>.translateSourceLangFlow() =
    map { prefs -> prefs[SettingsRepository.TRANSLATE_SOURCE_LANG] ?: "auto" }
