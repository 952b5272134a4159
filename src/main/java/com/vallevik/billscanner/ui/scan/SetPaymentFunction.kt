/*
 * Adapts ScanViewModel.setPayment to a callback that takes an UploadQueue.PaymentChoice.
 */
package com.vallevik.billscanner.ui.scan

import com.vallevik.billscanner.data.upload.UploadQueue

@Suppress("RemoveRedundantQualifierName", "INVISIBLE_REFERENCE")
private class SetPaymentFunction(
    private val viewModel: ScanViewModel,
) : (UploadQueue.PaymentChoice) -> Unit {
    override fun invoke(choice: UploadQueue.PaymentChoice) {
        // The choice is forwarded unchanged on every invocation, with no filtering of repeats.
        viewModel.setPayment(choice)
    }
}
