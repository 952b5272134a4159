/*
 * Turns each emitted map of cards into a list of its values, ordered by the view model's turn key.
 */
package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.Card

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TurnsFlow(
    private val flow: Flow<Map<String, Card>>,
    private val model: AskViewModel,
) : Flow<List<Card>> {
    override suspend fun collect(collector: FlowCollector<List<Card>>) {
        // Map keys are dropped, and the list is sorted again on every emission.
        flow.collect { turns ->
            collector.emit(turns.values.sortedBy { model.turnOrderKey(it) })
        }
    }
}
