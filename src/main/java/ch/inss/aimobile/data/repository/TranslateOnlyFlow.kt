package ch.inss.aimobile.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the translate-only flag once per Preferences emission, including repeated equal values.
 */
class TranslateOnlyFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ch.inss.aimobile.data.repository.TranslateOnlyFlowCollector(collector))
    }
}
