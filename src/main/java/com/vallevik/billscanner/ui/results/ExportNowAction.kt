/*
 * Forwards a no-argument call straight to the view model's exportNow.
 */
package com.vallevik.billscanner.ui.results

internal class ExportNowAction(private val viewModel: ResultsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.exportNow()
    }
}
