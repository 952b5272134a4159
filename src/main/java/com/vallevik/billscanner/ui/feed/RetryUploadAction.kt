/*
 * Binds one upload to FeedViewModel.retryUpload as a no-argument callback.
 */
package com.vallevik.billscanner.ui.feed

internal class RetryUploadAction(val vm: FeedViewModel, val upload: PendingUpload) : () -> Unit {
    override fun invoke() {
        vm.retryUpload(upload)
    }
}
