package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Missing key reads as false; emits again on every preferences change.
 */
internal fun Flow<Preferences>.serverHistoryEnabledFlow() =
    map { prefs -> prefs[SettingsRepository.SERVER_HISTORY_ENABLED] ?: false }
