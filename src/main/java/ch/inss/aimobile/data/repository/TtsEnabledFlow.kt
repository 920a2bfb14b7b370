package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the TTS flag for every Preferences snapshot, including unchanged ones.
 */
class TtsEnabledFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ch.inss.aimobile.data.repository.TtsEnabledFlowCollector(collector))
    }
}
