package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every Preferences emission to the transcription-translate flag, with no deduplication.
 */
class TranscriptionTranslateFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ch.inss.aimobile.data.repository.TranscriptionTranslateFlowCollector(collector))
    }
}
