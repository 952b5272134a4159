package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.CompanySelection
import kotlinx.coroutines.flow.FlowCollector

internal class CompanySelectionCollector(private val model: FeedViewModel) :
    FlowCollector<CompanySelection?> {
    override suspend fun emit(value: CompanySelection?) {
        // A different company means the loaded tabs no longer apply: everything cached, and the
        // matched-ID history, is dropped. Without a selection nothing is refreshed.
        model.clearAll()
        model.everMatchedDocumentIds.value = emptySet()
        if (value == null) return
        // A company is selected: fetch fresh cards for the current tab and refresh the counts.
        val currentTab = model._tab.value
        model.refresh(currentTab, reason = "company chosen")
        // A session summary exists only within a session, so it is skipped when `sessionId` is
        // null.
        if (model.sessionId != null) model.refreshSessionSummary()
        // Refresh rejected too while it is showing.
        if (model._showingRejected.value) model.refreshRejected()
        // Warm the other stages so reconciliation can dedupe against them.
        if (model.uploads != null) model.warmOtherStagesForReconciliation()
    }
}
