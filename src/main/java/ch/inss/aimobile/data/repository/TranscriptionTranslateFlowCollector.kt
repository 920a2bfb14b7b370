package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TranscriptionTranslateFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as false, so an unset preference means disabled.
        collector.emit(value[SettingsRepository.TRANSCRIPTION_TRANSLATE] ?: false)
    }
}
