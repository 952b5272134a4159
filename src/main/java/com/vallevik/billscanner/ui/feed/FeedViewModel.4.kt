package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.data.upload.UploadQueue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

class FeedViewModel(
    internal val container: AoaContainer,
    internal val uploads: UploadQueue?,
) : ViewModel() {
    private var searchJob: Job? = null
    private val _billFilters: MutableStateFlow<Map<FeedTab, BillFilter>> = MutableStateFlow(emptyMap())
    private val selection: StateFlow<Set<String>> = MutableStateFlow(emptySet())
    internal val _tab: MutableStateFlow<FeedTab> = MutableStateFlow(FeedTab.values().first())
    internal val everMatchedDocumentIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())

    /**
     * Looks up the bill summary of each recent upload that has not been matched yet and applies the
     * found card. A 404 marks the upload as matched so it is not asked for again.
     */
    private suspend fun reconcilePendingUploads() {
        val queue = uploads ?: return
        // With no company set, nothing is looked up and no id is marked.
        if (container.session.company.value == null) return
        // Takes one snapshot of the recent uploads rather than following the flow. distinct keeps
        // one lookup per document id.
        val pending = queue.observeRecent().first()
            .mapNotNull { it.documentId }
            .distinct()
            .filter { it !in everMatchedDocumentIds.value }
        for (documentId in pending) {
            try {
                val repository: AoaRepository = container.current()
                val query = FeedQuery(q = "bill_summary:$documentId")
                val card = repository.feed(query).cards.firstOrNull()
                if (card != null) {
                    apply(card)
                    applyToRejected(card)
                }
                // Marked even when no card comes back, so an id with an empty result is not
                // queried again.
                everMatchedDocumentIds.update { it + documentId }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // A 404 counts as settled. Other API errors leave the id unmarked, so the next
                // pass asks again.
                if (e.statusCode == 404) {
                    everMatchedDocumentIds.update { it + documentId }
                } else {
                    AppLog.w("Feed", "Reconciling upload $documentId failed: ${e.message}")
                }
            } catch (e: Exception) {
                AppLog.w("Feed", "Reconciling upload $documentId failed: ${e.message}")
            }
        }
    }

    fun recheckCard(card: Card): Job = viewModelScope.launch {
        apply(container.current().recheck(card))
    }

    fun setQuery(tab: FeedTab, q: String) {
        _billFilters.update { it + (tab to filterFor(tab).copy(query = q)) }
        // Cancelling the previous job restarts the 400 ms wait, so only the last edit in a burst
        // triggers a refresh.
        searchJob?.cancel()
        // Debounce typing before refreshing the feed.
        searchJob = viewModelScope.launch {
            delay(400L)
            // The filter is stored either way. The feed refreshes only if this tab is still the
            // current one.
            if (_tab.value == tab) refresh(tab, reason = "search")
        }
    }

    fun setPeriod(tab: FeedTab, period: PeriodSelection) {
        _billFilters.update { it + (tab to filterFor(tab).copy(period = period)) }
        viewModelScope.launch {
            if (_tab.value == tab) refresh(tab, reason = "period chosen")
        }
    }

    fun toggleChosen(tab: FeedTab, value: String) {
        val chosen = filterFor(tab).chosen
        _billFilters.update {
            it + (tab to filterFor(tab).copy(chosen = if (value in chosen) chosen - value else chosen + value))
        }
        viewModelScope.launch {
            if (_tab.value == tab) refresh(tab, reason = "filter chosen")
        }
    }

    fun setDateBasis(tab: FeedTab, basis: String) {
        // "scanned" is the default basis and is stored as null.
        _billFilters.update {
            it + (tab to filterFor(tab).copy(dateBasis = if (basis != "scanned") basis else null))
        }
        viewModelScope.launch {
            if (_tab.value == tab) refresh(tab, reason = "date basis chosen")
        }
    }

    fun toggleSection(tab: FeedTab, value: String) {
        val sections = filterFor(tab).sections
        // A value already present is removed, and an absent one is added.
        setSections(tab, if (value in sections) sections - value else sections + value)
    }
}
