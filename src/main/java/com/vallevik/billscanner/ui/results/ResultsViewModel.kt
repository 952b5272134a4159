/*
 * Combines the repository's bill and line-item streams with a user-editable filter into one
 * ResultsData state, and runs an export flow that can stop for confirmation first. requestExport
 * counts the visible bills by status and then does one of three things: it shows a message, raises
 * a warning, or calls exportNow. From the warning, waitForProcessing sets a waiting flag. The init
 * collector watches data and calls requestExport again once the summary reports no bills in
 * progress. Export and message fields are one-shot and are cleared by resultShown and
 * messageShown.
 */
package com.vallevik.billscanner.ui.results

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.data.BillRepository
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.export.ExcelExporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ResultsViewModel(
    initialSessionId: String?,
    private val repository: BillRepository,
    private val exporter: ExcelExporter,
) : ViewModel() {

    /**
     * A non-null session id starts the screen scoped to that session; otherwise all bills are
     * shown.
     */
    private val _filter = MutableStateFlow(
        ResultsFilter(
            scope = if (initialSessionId != null) Scope.SESSION else Scope.ALL,
            sessionId = initialSessionId,
        )
    )
    val filter = _filter.asStateFlow()

    val data: StateFlow<ResultsData> = combine(
        repository.observeBills(),
        repository.observeAllItems(),
        _filter,
    ) { bills, items, filter ->
        val filtered = filter.apply(bills)
        val byId = filtered.associateBy { it.id }
        // Keep only the line items that belong to the filtered bills.
        val rows = items.mapNotNull { item -> byId[item.billId]?.let { ItemRow(item, it) } }
        ResultsData(
            bills = filtered,
            itemRows = rows,
            summary = ResultsSummary.of(filtered),
            loaded = true,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ResultsData())

    private val _export = MutableStateFlow(ExportUiState())
    val export = _export.asStateFlow()

    init {
        // Once processing finishes, launch the export that was waiting on it.
        viewModelScope.launch {
            // This collector subscribes to data for the ViewModel's whole life, which keeps the
            // WhileSubscribed upstream running even with no UI attached. The check runs only when
            // data emits a new value.
            data.collect { d ->
                if (_export.value.waiting && d.loaded && d.summary.inProgress == 0) {
                    // waiting is cleared before requestExport is called, so a later emission
                    // cannot start a second export. If failed or already-exported bills remain,
                    // requestExport will still warn.
                    _export.update { it.copy(waiting = false) }
                    requestExport()
                }
            }
        }
    }

    fun updateFilter(transform: (ResultsFilter) -> ResultsFilter) =
        _filter.update(transform)

    /**
     * Checks the filtered bills and either exports right away or shows a warning
     * that the user has to confirm first.
     */
    fun requestExport() {
        val visible = data.value.bills
        val exportable = ExcelExporter.exportable(visible)
        val inProgress = visible.count { it.status == BillStatus.PENDING || it.status == BillStatus.PROCESSING }
        val failed = visible.count { it.status == BillStatus.FAILED }
        val alreadyExported = exportable.count { it.exportId != null }

        when {
            // Example: with no exportable bills and one bill still PROCESSING, this branch is
            // skipped and the next one warns with exportable count 0.
            exportable.isEmpty() && inProgress == 0 ->
                _export.update { it.copy(message = "Nothing to export: no Done or Needs review bills match the filter.") }
            inProgress > 0 || failed > 0 || alreadyExported > 0 ->
                _export.update { it.copy(warning = ExportWarning(inProgress, failed, exportable.size, alreadyExported)) }
            else -> exportNow()
        }
    }

    /** Confirmation dialog: wait for processing to finish, then export. */
    fun waitForProcessing() {
        _export.update { it.copy(warning = null, waiting = true) }
    }

    fun cancelExport() {
        _export.update { it.copy(warning = null, waiting = false) }
    }

    /** Generate the workbook now for the currently filtered records. */
    fun exportNow() {
        // The bills and the filter description are captured before launching, so a filter change
        // during the export does not alter what gets written.
        val visible = data.value.bills
        val description = _filter.value.describe()
        _export.update { it.copy(warning = null, exporting = true) }
        viewModelScope.launch {
            try {
                val result = exporter.export(visible, description)
                _export.update {
                    it.copy(
                        exporting = false,
                        export = result,
                        message = if (result == null) "Nothing to export: no Done or Needs review bills match the filter." else null,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope still stops the
                // coroutine, instead of the error being reported as a failed export.
                throw e
            } catch (e: Exception) {
                _export.update { it.copy(exporting = false, message = "Export failed: ${e.message}") }
            }
        }
    }

    /** The share sheet has been shown; drop the one-shot export result. */
    fun resultShown() = _export.update { it.copy(export = null) }

    fun showMessage(message: String) = _export.update { it.copy(message = message) }
    fun messageShown() = _export.update { it.copy(message = null) }

    fun delete(billId: Long) {
        // No local state changes here; the list updates only when observeBills emits after the
        // delete.
        viewModelScope.launch { repository.delete(billId) }
    }
}
