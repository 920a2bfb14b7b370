package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TtsEnabledFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key defaults to false, so TTS starts disabled.
        collector.emit(value[SettingsRepository.TTS_ENABLED] ?: false)
    }
}
