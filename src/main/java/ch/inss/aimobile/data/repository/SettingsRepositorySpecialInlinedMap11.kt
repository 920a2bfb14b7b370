package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Missing key means autocorrect stays enabled; emits on any preferences change.
 */
internal fun Flow<Preferences>.autocorrectDisabledFlow() =
    map { prefs -> prefs[SettingsRepository.AUTOCORRECT_DISABLED] ?: false }
