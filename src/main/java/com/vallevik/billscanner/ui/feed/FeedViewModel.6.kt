package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.data.files.Downloads
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import java.util.concurrent.CancellationException

class FeedViewModel(
    val container: AoaContainer,
    private val sessionId: String?,
) : ViewModel() {

    private companion object {
        fun humanMessage(error: Throwable): String = userMessage(error)
    }

    private lateinit var _tab: MutableStateFlow<FeedTab>
    private lateinit var _states: MutableStateFlow<Map<FeedTab, TabState>>
    private lateinit var _exports: MutableStateFlow<TabState>
    private lateinit var _showingRejected: MutableStateFlow<Boolean>
    private lateinit var _active: MutableStateFlow<Boolean>
    private var pollJob: Job? = null

    // Message shown to the person.
    private lateinit var _message: MutableStateFlow<String?>

    fun openExport(url: String, filename: String, mediaType: String, downloads: Downloads) {
        viewModelScope.launch {
            try {
                val bytes = container.current().fetchBytes(url)
                // Null bytes end the export with a message, and nothing is written or saved.
                if (bytes == null) {
                    _message.value = "Fake mode has no export files to open."
                    return@launch
                }
                val type = Downloads.exportMimeType(filename, mediaType)
                // The bytes go through a temporary file, which is removed once saved to Downloads.
                val tmp = File.createTempFile("export", null)
                tmp.writeBytes(bytes)
                val saved = downloads.save(tmp, filename, type)
                tmp.delete()
                // The file stays saved even when no app can open it.
                if (!downloads.open(saved.uri, type)) {
                    _message.value = "Saved to Downloads/BillScanner — no app on this " +
                        "phone opens it."
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of being logged
                // and shown as an export failure.
                throw e
            } catch (e: Exception) {
                AppLog.w("Feed", "Export open failed: ${e.message}")
                _message.value = humanMessage(e)
            }
        }
    }

    /**
     * Run one backend call as a value instead of an exception.
     *
     * Cancellation is rethrown rather than caught.
     */
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Marks the screen inactive and stops polling. */
    fun onInactive() {
        _active.value = false
        pollJob?.cancel()
        // Cleared so that a later start makes a new job instead of reusing a cancelled one.
        pollJob = null
    }

    /** Switch lists, loading a tab the first time it is opened. */
    fun select(tab: FeedTab) {
        // Entering another tab clears the selection.
        if (tab != _tab.value) clearSelection()
        // Set only after the comparison above, which needs the old tab to decide whether to clear
        // the selection.
        _tab.value = tab
        // Only loads once there is a company.
        if (!_states.value.getValue(tab).loadedOnce && container.session.company.value != null) {
            viewModelScope.launch { refresh(tab, why = "tab opened") }
        }
        // Exports load on the first visit to the approved tab, even when there is no company yet.
        if (tab == FeedTab.APPROVED && !_exports.value.loadedOnce) {
            viewModelScope.launch { refreshExports() }
        }
    }

    /**
     * Refresh asked for by the person: the open list, the session figures, the rejected list if
     * that is shown, and the exports on the approved tab.
     */
    fun refreshCurrent() = viewModelScope.launch {
        // These calls run one after another in this coroutine, not in parallel.
        refresh(_tab.value, byPerson = true, why = "asked for by the person")
        if (sessionId != null) refreshSessionSummary()
        if (_showingRejected.value) refreshRejected(byPerson = true)
        if (_tab.value == FeedTab.APPROVED) refreshExports(byPerson = true)
    }

}
