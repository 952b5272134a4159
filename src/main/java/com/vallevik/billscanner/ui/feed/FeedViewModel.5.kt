package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.FileLinkBody
import com.vallevik.billscanner.aoa.model.OdooExportBody
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.ui.cards.bodyOrNull
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedViewModel : ViewModel() {

    private val container = AoaContainer.get()

    // Per-tab filter state.
    private val _billFilters = MutableStateFlow<Map<FeedTab, BillFilter>>(
        FeedTab.entries.associateWith { tab ->
            if (tab == FeedTab.PENDING) BillFilter(sort = BillSort.OLDEST) else BillFilter()
        },
    )
    // State of the export card list.
    private val _exports = MutableStateFlow(TabState())

    private val _tab = MutableStateFlow(FeedTab.PENDING)

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    // One-shot "export ready" signal for the tab host to open the system share sheet once.
    private val _exportReady = MutableStateFlow<Card?>(null)
    val exportReady: StateFlow<Card?> = _exportReady.asStateFlow()

    private companion object {
        // The shared user-facing rendering of a failure.
        fun humanMessage(error: Throwable): String = error.userMessage()
    }

    /** Chooses which sections [tab] shows, and refetches it if it is on screen. */
    fun setSections(tab: FeedTab, values: List<String>) {
        _billFilters.update { map ->
            map + (tab to filterFor(tab).copy(
                sectionValues = values,
            ))
        }
        if (tab == FeedTab.APPROVED) clearSelection()
        viewModelScope.launch {
            // Only the tab on screen is refetched here.
            if (_tab.value == tab) refresh(tab, reason = "sections chosen")
        }
    }

    /** Loads the export cards (Odoo exports and exported files) into [_exports]. */
    private suspend fun refreshExports(byPerson: Boolean = false) {
        // Without a company, the export state is left as it was.
        if (container.session.company.value == null) return
        // The full spinner shows only until the first load finishes, successful or not. Later
        // reloads keep the old cards on screen.
        _exports.update { it.copy(loading = !it.loadedOnce, refreshing = byPerson, error = null) }
        try {
            val repo = container.current()
            // Only one page of 20 is requested, so the run grouping applies within that page
            // alone.
            val page = repo.feed(FeedQuery(types = listOf("file_link", "odoo_export"), limit = 20))
            val visible = page.cards.filter {
                it.type == "odoo_export" || it.bodyOrNull(FileLinkBody.serializer())?.kind == "export"
            }
            // Several cards can belong to one export run; keep only the first card of each run.
            val newest = LinkedHashSet<String>()
            val cards = visible.filter { card ->
                newest.add(card.bodyOrNull(OdooExportBody.serializer())?.runId?.let { "run:$it" } ?: card.id)
            }
            _exports.value = TabState(
                cards = cards,
                cursor = page.nextCursor, hasMore = page.hasMore,
                loadedOnce = true,
                totalHint = cards.size, exportsWarm = page.hasMore,
            )
        } catch (t: CancellationException) {
            // Cancellation is rethrown so a cancelled load ends the coroutine instead of showing
            // up as an export error.
            throw t
        } catch (t: Exception) {
            _exports.update { it.copy(loading = false, refreshing = false, loadedOnce = true, error = humanMessage(t)) }
        }
    }

    /** The share sheet was opened; clears the one-shot signal. */
    fun exportShared() {
        // Resetting to null keeps the share sheet from reopening.
        _exportReady.value = null
    }

    /** Reloads the export cards. */
    fun refreshExportsNow() { viewModelScope.launch { refreshExports() } }

    /** Fetches an export's file, keeps a copy in Downloads and opens the share sheet for it,
     *  then reports the outcome in [message]. */
    fun shareExport(url: String, filename: String, mediaType: String, downloads: Downloads) {
        viewModelScope.launch {
            try {
                val bytes = container.current().fetchBytes(url)
                if (bytes == null) {
                    _message.value = "Fake mode has no export files to share."
                    return@launch
                }
                val mime = Downloads.exportMimeType(filename, mediaType)
                val tmp = File.createTempFile("export", null).apply { writeBytes(bytes) }
                // Two independent outcomes, reported separately: a copy kept in Downloads, and
                // the share sheet.
                val saved = attempt { downloads.saveCopy(tmp, filename, mime) }
                saved.onFailure { AppLog.w("Feed", "Export copy not kept: ${it.message}") }
                // The share step also gets the saved copy, or null when saving failed.
                val shared = attempt { downloads.shareCopy(tmp, filename, mime, saved.getOrNull()) }
                shared.onFailure { AppLog.w("Feed", "Export share sheet not opened: ${it.message}") }
                // The temp file is removed only after both steps have used it.
                tmp.delete()
                // Why the copy was not kept, or null when it was.
                val cause = saved.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
                // Each of the four save and share outcomes gets its own wording.
                val message = when {
                    cause == null && shared.isSuccess -> "Saved to Downloads/BillScanner"
                    cause == null -> "Saved to Downloads/BillScanner. The share sheet could not be opened."
                    shared.isSuccess -> "No copy was kept in Downloads/BillScanner ($cause). The file can still be shared."
                    else -> "The export could not be saved or shared ($cause)."
                }
                _message.value = message
                refreshExports()
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                AppLog.w("Feed", "Export share failed: ${e.message}")
                _message.value = humanMessage(e)
            }
        }
    }

}
