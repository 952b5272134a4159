/*
 * Wraps the view model's export cancellation as a no-argument callback.
 */
package com.vallevik.billscanner.ui.results

internal class CancelExportAction(private val viewModel: ResultsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelExport()
    }
}
