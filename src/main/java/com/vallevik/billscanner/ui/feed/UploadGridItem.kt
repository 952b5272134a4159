/*
 * Draws the grid's pending-upload section: the upload at index i is framed as an UploadRow, which
 * passes retry and discard callbacks to the upload card.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Content lambda of the in-flight uploads section of the feed grid.
class UploadGridItem(
    val items: List<PendingUpload>,
    val vm: FeedViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val it = items[i]
        FramedRow { UploadRow(it, vm) }
    }
}

@Composable
internal fun UploadRow(upload: PendingUpload, vm: FeedViewModel) {
    // Keyed on vm and upload, so recomposition reuses these callbacks and a different upload gets
    // fresh ones.
    val onRetry = remember(vm, upload) { RetryUploadAction(vm, upload) }
    val onDiscard = remember(vm, upload) { DiscardUploadAction(vm, upload) }
    PendingUploadCard(upload, onRetry, onDiscard)
}
