package com.vallevik.billscanner.ui.exports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState

import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.data.db.ExportEntity

import kotlinx.coroutines.CoroutineScope

/**
 * The `itemContent` of the export list: one row per export, with the state of its saved file
 * and the row's open, share, save and delete actions.
 */
internal class ExportItemContent(
    private val items: List<ExportEntity>,
    private val vm: ExportsViewModel,
    private val container: AppContainer,
    private val coroutineScope: CoroutineScope,
    private val storageGate: (() -> Unit) -> Unit,
    private val refreshState: State<Int?>,
    private val confirmDelete: MutableState<ExportEntity?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    /**
     * Recomposes with the current flag, so a later refresh re-runs the check for every row, not
     * only this one.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val export = items[index]
        // Reading the counter here, and passing it as a key below, restarts this row's existence
        // check whenever the counter changes.
        val refresh = refreshState.value
        // null = checking, true/false = whether the saved file is still on disk.
        val existsState = produceState<Boolean?>(initialValue = null, export.uri, refresh) {
            value = vm.exists(export)
        }
        val exists = existsState.value

        // Each handler captures this row's export, so the action applies to the row that was
        // tapped.
        val onOpen: () -> Unit = { openExport(container, export, vm) }
        val onShare: () -> Unit = { shareExport(coroutineScope, container, export, vm) }
        val onSave: () -> Unit = { saveExport(storageGate, vm, export) }
        val onDelete: () -> Unit = { requestDelete(export, confirmDelete) }
        ExportRow(
            export = export,
            exists = exists,
            onOpen = onOpen,
            onShare = onShare,
            onSave = onSave,
            onDelete = onDelete,
        )
    }
}
