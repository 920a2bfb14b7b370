package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TranslateOnlyFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields false, so translate-only stays off until stored.
        collector.emit(value[SettingsRepository.TRANSLATE_ONLY] ?: false)
    }
}
