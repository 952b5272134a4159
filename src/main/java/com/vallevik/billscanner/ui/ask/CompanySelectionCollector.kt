/*
 * Refreshes the view model whenever a non-null company selection is collected; null emissions do
 * nothing.
 */
package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.CompanySelection

import kotlinx.coroutines.flow.FlowCollector

private class CompanySelectionCollector(
    private val model: AskViewModel,
) : FlowCollector<CompanySelection?> {
    override suspend fun emit(value: CompanySelection?) {
        if (value != null) model.refresh()
    }
}
