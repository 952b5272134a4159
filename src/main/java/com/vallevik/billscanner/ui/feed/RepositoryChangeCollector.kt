package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.repo.AoaRepository
import kotlinx.coroutines.flow.FlowCollector

internal class RepositoryChangeCollector(private val model: FeedViewModel) :
    FlowCollector<AoaRepository> {
    override suspend fun emit(value: AoaRepository) {
        // Everything cached came from the previous repository, so it and the session summary are
        // cleared before reloading.
        model.clearAll()
        model._serverSessionSummary.value = null
        // Reload cards from the new server.
        val tab = model._tab.value
        model.refresh(tab, reason = "server changed")
        if (model.sessionId != null) model.refreshSessionSummary()
        // Refresh rejected too while it is showing.
        if (model._showingRejected.value) model.refreshRejected()
    }
}
