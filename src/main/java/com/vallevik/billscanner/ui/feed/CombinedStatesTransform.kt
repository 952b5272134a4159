package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.data.db.UploadEntity

// Records every document id seen in the cached cards and builds the pending uploads for To-Check.
@Suppress("LongParameterList")
internal fun FeedViewModel.combinedStates(
    recentUploads: List<UploadEntity>,
    tabStates: Map<FeedTab, TabState>,
    rejectedState: TabState,
    tab: FeedTab,
    everMatchedSnapshot: Set<String>,
): List<PendingUpload> {
    // Cards from every cached tab plus `rejectedState` all count, so ids seen anywhere feed the
    // matched set.
    val allCached = tabStates.values.flatMap { it.cards } + rejectedState.cards
    val cachedIds = allCached.mapNotNull { it.documentId() }
    val updatedEverMatched = everMatchedSnapshot + cachedIds
    // The union only grows, so an equal size means no new ids; skipping the write stops this flow,
    // also a combine input, from triggering another pass.
    if (updatedEverMatched.size != everMatchedSnapshot.size) {
        everMatchedDocumentIds.value = updatedEverMatched
    }
    // Only To-Check shows pending uploads; every other tab gets an empty list.
    return if (tab == FeedTab.TO_CHECK) {
        pendingUploads(recentUploads, emptyList(), sessionId, updatedEverMatched)
    } else {
        emptyList()
    }
}
