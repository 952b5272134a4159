/*
 * Composes one pending upload's row, handing PendingUploadCard its retry and discard callbacks.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PendingUploadRowContent(val upload: PendingUpload, val vm: FeedViewModel) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on vm and upload, so the callbacks are rebuilt only when either changes.
        val onRetry = remember(vm, upload) { RetryUploadAction(vm, upload) }
        val onDiscard = remember(vm, upload) { DiscardUploadAction(vm, upload) }
        com.vallevik.billscanner.ui.feed.PendingUploadCard(upload, onRetry, onDiscard)
    }
}
