/*
 * Wraps the view model's mark-not-duplicate call as a plain no-argument callback.
 */
package com.vallevik.billscanner.ui.detail

internal class MarkNotDuplicateAction(private val viewModel: BillDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.markNotDuplicate()
    }
}
