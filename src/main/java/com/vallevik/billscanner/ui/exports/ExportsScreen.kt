/*
 * Lists the past Excel exports from the local database and lets the user open, share, re-create or
 * delete each one. The screen reads its lists and one-shot events from a view model as flows.
 * Messages go to a snackbar and are then cleared, a pending delete waits in local state for a
 * confirmation dialog, and a re-created file is offered in a saved-file dialog until it is
 * dismissed. Each row shows its actions according to whether its file is known to exist, is
 * missing, or is still being checked.
 */
package com.vallevik.billscanner.ui.exports

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.data.Money
import com.vallevik.billscanner.data.db.ExportEntity
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.SavedFileDialog
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.rememberStorageGate
import java.text.DateFormat
import java.util.Date

/** Past Excel exports of the local archive: open, share, re-create a missing file, delete. */
@Composable
fun ExportsScreen(onBack: () -> Unit) {
    val container = appContainer()
    // The factory lambda hands the database and the Excel exporter to the view model. It only runs
    // when no view model exists yet for this screen.
    val vm: ExportsViewModel = viewModel { ExportsViewModel(container.database, container.excelExporter) }
    val exports by vm.exports.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val recreated by vm.recreated.collectAsStateWithLifecycle()
    // Kept as a State object instead of a delegated value so that it can be handed whole to the
    // row builder.
    val refresh = vm.refresh.collectAsState()
    // The lambda passed here posts the storage-permission message through the same snackbar path
    // as other messages.
    val gate = rememberStorageGate { vm.showMessage("Storage permission is needed to save to Downloads.") }
    val scope = rememberCoroutineScope()
    // The export whose deletion awaits confirmation. Null means no dialog is shown.
    val confirmDelete = remember { mutableStateOf<ExportEntity?>(null) }
    val snackbar = remember { SnackbarHostState() }

    recheckExports(vm)
    // Keyed on the message, and messageShown is called after display, so the same text is not
    // shown again. A later message with identical text still counts as a change once the value has
    // passed through null.
    LaunchedEffect(message) {
        message?.let {
            showExportMessage(snackbar, it)
            vm.messageShown()
        }
    }

    Scaffold(
        topBar = { BackTopBar(title = "Exports", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val list = exports
        // A null list means the first load has not arrived, so a spinner is shown. An empty list
        // means there are no exports yet.
        when {
            list == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            list.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No exports yet")
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The row builder is made once per list composition. Each lazy item then calls it
                // with its item scope and its index.
                val row = ExportItemContent(list, vm, container, scope, gate, refresh, confirmDelete)
                items(list.size) { row(this, it) }
            }
        }
    }

    // Confirming deletes and closes the dialog in one click. Dismissing or cancelling only clears
    // the pending export.
    confirmDelete.value?.let { export ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Delete this export?") },
            text = { Text("${export.fileName} is removed from Downloads. The bills stay in the archive.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.delete(export)
                    confirmDelete.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("Cancel") } },
        )
    }
    // Dismissing calls recreatedShown so that the dialog does not come back after a recomposition.
    recreated?.let {
        SavedFileDialog(
            title = "Export re-created",
            message = "${it.fileName} is in Downloads again.",
            uri = Uri.parse(it.uri),
            fileName = it.fileName,
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            onMessage = vm::showMessage,
            onDismiss = vm::recreatedShown,
        )
    }
}

/** One export: what it holds, whether its file is still there, and its actions. */
@Composable
internal fun ExportRow(
    export: ExportEntity,
    exists: Boolean?,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    // exists is three-way: null shows "Checking…", false shows "File missing" and offers
    // Re-create, and true offers Open and Share. Delete appears in all three cases.
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(export.fileName, style = MaterialTheme.typography.titleSmall)
            // Date and time, bill count, then the total, each joined by " · ". When Money.format
            // returns null the total segment is left out, giving for example only "… · 3 bill(s)".
            Text(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(export.createdAt)) +
                    " · ${export.billCount} bill(s)" +
                    (Money.format(export.grandTotalMinor, export.currency)?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(export.filter, style = MaterialTheme.typography.bodySmall)
            when (exists) {
                null -> Text("Checking…", style = MaterialTheme.typography.bodySmall)
                false -> Text("File missing", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                true -> Unit
            }
            Row {
                if (exists == true) {
                    TextButton(onClick = onOpen) { Text("Open") }
                    TextButton(onClick = onShare) { Text("Share") }
                }
                if (exists == false) TextButton(onClick = onSave) { Text("Re-create") }
                TextButton(onClick = onDelete) { Text("Delete") }
            }
        }
    }
}
