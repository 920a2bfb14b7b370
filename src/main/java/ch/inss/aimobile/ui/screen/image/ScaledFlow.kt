package ch.inss.aimobile.ui.screen.image

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted value to its integer part divided by 10f. */
class ScaledFlow(private val source: Flow<Number>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // Drops the fraction before scaling, so 12.7 becomes 12 and is emitted as 1.2.
        source.collect { raw -> collector.emit(raw.toInt() / 10f) }
    }
}
