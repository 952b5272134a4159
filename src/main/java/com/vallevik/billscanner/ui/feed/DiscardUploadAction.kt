/*
 * Binds one upload to FeedViewModel.discardUpload as a no-argument callback.
 */
package com.vallevik.billscanner.ui.feed

internal class DiscardUploadAction(val vm: FeedViewModel, val upload: PendingUpload) : () -> Unit {
    override fun invoke() {
        vm.discardUpload(upload)
    }
}
