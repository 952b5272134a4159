/*
 * Adapts ScanViewModel.sendAnyway into a no-argument callback, forwarding each invocation.
 */
package com.vallevik.billscanner.ui.scan

@Suppress("RemoveRedundantQualifierName", "INVISIBLE_REFERENCE")
private class SendAnywayAction(
    private val viewModel: ScanViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendAnyway()
    }
}
