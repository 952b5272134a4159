/*
 * Wraps ScanViewModel.submit as a no-argument callback, calling it once per invocation.
 */
package com.vallevik.billscanner.ui.scan

@Suppress("RemoveRedundantQualifierName", "INVISIBLE_REFERENCE")
private class SubmitFunction(
    private val viewModel: ScanViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
