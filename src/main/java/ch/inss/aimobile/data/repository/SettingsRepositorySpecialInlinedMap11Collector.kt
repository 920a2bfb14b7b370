package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Default false must stay equal to autocorrectDisabledFlow's default.
 */
internal suspend fun FlowCollector<Boolean>.emitAutocorrectDisabled(prefs: Preferences) {
    emit(prefs[SettingsRepository.AUTOCORRECT_DISABLED] ?: false)
}
