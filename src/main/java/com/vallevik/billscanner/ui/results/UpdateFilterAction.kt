/*
 * Passes a ResultsFilter-to-ResultsFilter transform unchanged to the view model's updateFilter.
 */
package com.vallevik.billscanner.ui.results

internal class UpdateFilterAction(private val viewModel: ResultsViewModel) : (((ResultsFilter) -> ResultsFilter) -> Unit) {
    override fun invoke(transform: (ResultsFilter) -> ResultsFilter) {
        viewModel.updateFilter(transform)
    }
}
