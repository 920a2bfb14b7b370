package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Default false must stay equal to serverHistoryEnabledFlow's default.
 */
internal suspend fun FlowCollector<Boolean>.emitServerHistoryEnabled(prefs: Preferences) {
    emit(prefs[SettingsRepository.SERVER_HISTORY_ENABLED] ?: false)
}
