/*
 * Recomputes pending uploads whenever recent uploads, tab states, rejected cards, the tab or the
 * matched-id set changes, and stores each result in the model.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.data.upload.UploadQueue
import kotlinx.coroutines.flow.combine

/**
 * Suspends until collection ends.
 */
internal suspend fun observePendingUploads(queue: UploadQueue, model: FeedViewModel) =
        combine(
            queue.observeRecent(),
            model._states,
            model._rejected,
            model._tab,
            model.everMatchedDocumentIds
        ) { recentUploads, tabStates, rejectedState, tab, everMatchedSnapshot ->
            model.combinedStates(recentUploads, tabStates, rejectedState, tab, everMatchedSnapshot)
        }

            .collect(PendingCollector(model))
