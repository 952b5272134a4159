/*
 * Forwards a no-argument call straight to the view model's cancelExport.
 */
package com.vallevik.billscanner.ui.results

internal class CancelExportDialogAction(private val viewModel: ResultsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelExport()
    }
}
