package com.vallevik.billscanner.ui.archive

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.data.Money
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.plain
import com.vallevik.billscanner.data.toBigDecimalExact
import com.vallevik.billscanner.ui.DataTable
import com.vallevik.billscanner.ui.SavedFileDialog
import com.vallevik.billscanner.ui.SortState
import com.vallevik.billscanner.ui.TableColumn
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.sortedBy
import com.vallevik.billscanner.ui.results.BillStatusColor
import com.vallevik.billscanner.ui.results.CancelExportAction
import com.vallevik.billscanner.ui.results.CancelExportDialogAction
import com.vallevik.billscanner.ui.results.ExportNowAction
import com.vallevik.billscanner.ui.results.ExportWarning
import com.vallevik.billscanner.ui.results.ItemRow
import com.vallevik.billscanner.ui.results.ItemRowStatusColor
import com.vallevik.billscanner.ui.results.LowItemPredicate11
import com.vallevik.billscanner.ui.results.LowItemPredicate15
import com.vallevik.billscanner.ui.results.LowItemPredicate18
import com.vallevik.billscanner.ui.results.LowItemPredicate21
import com.vallevik.billscanner.ui.results.LowItemPredicate5
import com.vallevik.billscanner.ui.results.LowItemPredicate7
import com.vallevik.billscanner.ui.results.ResultsFilter
import com.vallevik.billscanner.ui.results.ResultsSummary
import com.vallevik.billscanner.ui.results.ResultsViewModel
import com.vallevik.billscanner.ui.results.Scope
import com.vallevik.billscanner.ui.results.StatusFilter
import com.vallevik.billscanner.ui.results.UpdateFilterAction
import com.vallevik.billscanner.ui.results.exportsButtonText
import com.vallevik.billscanner.ui.results.sessionScopeText
import com.vallevik.billscanner.ui.results.allScopeText
import com.vallevik.billscanner.ui.results.notYetExportedText
import com.vallevik.billscanner.ui.results.applyFilterButtonText
import com.vallevik.billscanner.ui.results.cancelFilterButtonText
import com.vallevik.billscanner.ui.results.cancelExportButtonText
import com.vallevik.billscanner.ui.results.deleteBillWarning
import com.vallevik.billscanner.ui.results.deleteBillButtonText
import com.vallevik.billscanner.ui.results.cancelDeleteButtonText
import com.vallevik.billscanner.ui.results.exportWarningTitle
import com.vallevik.billscanner.ui.results.exportAnywayButtonText
import com.vallevik.billscanner.ui.results.cancelExportDialogButtonText
import com.vallevik.billscanner.ui.results.showResultsSnackbar
import java.time.LocalDate

/** The local archive: the bills and their items under a filter, with totals and Excel export. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveScreen(onBack: () -> Unit, onOpenBill: (Long) -> Unit, onOpenExports: () -> Unit) {
    val container = appContainer()
    val vm: ResultsViewModel = viewModel {
        ResultsViewModel(initialSessionId = null, container.billRepository, container.excelExporter)
    }
    val filter by vm.filter.collectAsStateWithLifecycle()
    val data by vm.data.collectAsStateWithLifecycle()
    val export by vm.export.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var billSort by remember { mutableStateOf<SortState?>(null) }
    var itemSort by remember { mutableStateOf<SortState?>(null) }
    var editingFilter by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<BillEntity?>(null) }
    val errorColor = MaterialTheme.colorScheme.error

    LaunchedEffect(export.message) {
        export.message?.let {
            showResultsSnackbar(snackbar, it)
            vm.messageShown()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Archive") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { editingFilter = true }) { Icon(Icons.Filled.FilterList, contentDescription = "Filter") }
                    TextButton(onClick = vm::requestExport, enabled = !export.exporting && !export.waiting) { Text("Export") }
                    TextButton(onClick = onOpenExports, content = exportsButtonText)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Summary(filter, data.summary)
            if (export.exporting) Text("Exporting…", Modifier.padding(horizontal = 16.dp))
            if (export.waiting) {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Waiting for bills to finish…", Modifier.weight(1f))
                    TextButton(onClick = CancelExportAction(vm), content = cancelExportButtonText)
                }
            }
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Bills (${data.bills.size})") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Items (${data.itemRows.size})") })
            }
            when {
                !data.loaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                data.bills.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No bills match this filter.")
                }
                tab == 0 -> DataTable(
                    rows = data.bills.sortedBy(BILL_COLUMNS, billSort),
                    columns = BILL_COLUMNS,
                    rowKey = { it.id },
                    sort = billSort,
                    onSort = { key -> billSort = billSort.toggled(key) },
                    onClick = { onOpenBill(it.id) },
                    onLongClick = { deleting = it },
                    marker = BillStatusColor(errorColor),
                )
                else -> DataTable(
                    rows = data.itemRows.sortedBy(ITEM_COLUMNS, itemSort),
                    columns = ITEM_COLUMNS,
                    rowKey = { it.item.id },
                    sort = itemSort,
                    onSort = { key -> itemSort = itemSort.toggled(key) },
                    onClick = { onOpenBill(it.bill.id) },
                    onLongClick = { deleting = it.bill },
                    marker = ItemRowStatusColor(errorColor),
                )
            }
        }
    }

    deleting?.let { bill ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete ${bill.vendor ?: "this bill"}?") },
            text = deleteBillWarning,
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    vm.delete(bill.id)
                }, content = deleteBillButtonText)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelDeleteButtonText) },
        )
    }
    export.warning?.let { w ->
        AlertDialog(
            onDismissRequest = CancelExportDialogAction(vm),
            title = exportWarningTitle,
            text = { Text(warningText(w)) },
            confirmButton = { TextButton(onClick = ExportNowAction(vm), content = exportAnywayButtonText) },
            dismissButton = {
                if (w.inProgress > 0) TextButton(onClick = vm::waitForProcessing) { Text("Wait") }
                TextButton(onClick = CancelExportDialogAction(vm), content = cancelExportDialogButtonText)
            },
        )
    }
    if (editingFilter) {
        FilterDialog(
            filter = filter,
            onApply = { draft ->
                editingFilter = false
                UpdateFilterAction(vm).invoke { draft }
            },
            onDismiss = { editingFilter = false },
        )
    }
    export.export?.let {
        SavedFileDialog(
            title = "Export saved",
            message = "${it.fileName} (${it.billCount} bill(s)) is in Downloads/BillScanner.",
            uri = Uri.parse(it.uri),
            fileName = it.fileName,
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            onMessage = vm::showMessage,
            onDismiss = vm::resultShown,
        )
    }
}

@Composable
private fun Summary(filter: ResultsFilter, summary: ResultsSummary) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(filter.describe(), style = MaterialTheme.typography.labelLarge)
        Text("${summary.billCount} bill(s)", style = MaterialTheme.typography.titleMedium)
        summary.totals.forEach { (currency, total) ->
            Text(Money.format(total, currency) ?: "$total $currency", style = MaterialTheme.typography.bodyLarge)
        }
        Text(
            "${summary.needsReview} need review · ${summary.inProgress} in progress · ${summary.failed} failed",
            style = MaterialTheme.typography.bodySmall,
        )
        if (summary.inProgress > 0) LinearProgressIndicator(progress = { summary.progress }, modifier = Modifier.fillMaxWidth())
    }
}

private fun warningText(w: ExportWarning): String = listOfNotNull(
    "${w.inProgress} still being read won't be exported.".takeIf { w.inProgress > 0 },
    "${w.failed} failed won't be exported.".takeIf { w.failed > 0 },
    "${w.alreadyExported} were exported before and will be exported again.".takeIf { w.alreadyExported > 0 },
    "${w.exportable} bill(s) will be exported.",
).joinToString(" ")

/** Tapping the sorted column flips its direction; another column sorts ascending. */
private fun SortState?.toggled(key: String) =
    if (this?.key == key) copy(ascending = !ascending) else SortState(key, ascending = true)

@Composable
private fun FilterDialog(filter: ResultsFilter, onApply: (ResultsFilter) -> Unit, onDismiss: () -> Unit) {
    var draft by remember { mutableStateOf(filter) }
    var from by remember { mutableStateOf(filter.from?.toString().orEmpty()) }
    var to by remember { mutableStateOf(filter.to?.toString().orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Filter") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                listOf<Pair<Scope, @Composable () -> Unit>>(Scope.SESSION to sessionScopeText, Scope.ALL to allScopeText, Scope.DATE_RANGE to { Text(Scope.DATE_RANGE.label) })
                    .forEach { (scope, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = draft.scope == scope, onClick = { draft = draft.copy(scope = scope) })
                            label()
                        }
                    }
                if (draft.scope == Scope.DATE_RANGE) {
                    OutlinedTextField(from, { from = it }, label = { Text("From (yyyy-mm-dd)") }, singleLine = true)
                    OutlinedTextField(to, { to = it }, label = { Text("To (yyyy-mm-dd)") }, singleLine = true)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StatusFilter.entries.forEach { status ->
                        FilterChip(
                            selected = draft.status == status,
                            onClick = { draft = draft.copy(status = status) },
                            label = { Text(status.label) },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(draft.notExportedOnly, { draft = draft.copy(notExportedOnly = it) })
                    notYetExportedText()
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onApply(draft.copy(from = from.toDateOrNull(), to = to.toDateOrNull()))
            }, content = applyFilterButtonText)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelFilterButtonText) },
    )
}

private fun String.toDateOrNull(): LocalDate? = runCatching { LocalDate.parse(trim()) }.getOrNull()

private fun BillEntity.statusLabel() = status.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

private val BILL_COLUMNS = listOf<TableColumn<BillEntity>>(
    TableColumn("date", "Date", 110.dp, text = { ResultsFilter.billDay(it).toString() }, sortKey = { ResultsFilter.billDay(it) }),
    TableColumn("vendor", "Vendor", 160.dp, text = { it.vendor.orEmpty() }, sortKey = { it.vendor?.lowercase() }),
    TableColumn("total", "Total", 120.dp, numeric = true, text = { Money.format(it.totalMinor, it.currency).orEmpty() }, sortKey = { it.totalMinor }),
    TableColumn("status", "Status", 120.dp, text = { it.statusLabel() }, sortKey = { it.status.name }),
    TableColumn("category", "Category", 110.dp, text = { it.category.orEmpty() }, sortKey = { it.category }),
    TableColumn("exported", "Exported", 90.dp, text = { if (it.exportId != null) "Yes" else "" }, sortKey = { it.exportId != null }),
)

private val ITEM_COLUMNS = listOf<TableColumn<ItemRow>>(
    TableColumn("vendor", "Vendor", 140.dp, text = { it.bill.vendor.orEmpty() }, sortKey = { it.bill.vendor?.lowercase() }),
    TableColumn("name", "Name as written", 160.dp, text = { it.item.nameAsWritten.orEmpty() }, sortKey = { it.item.nameAsWritten }, highlight = LowItemPredicate5),
    TableColumn("english", "Name in English", 160.dp, text = { it.item.nameEnglish.orEmpty() }, sortKey = { it.item.nameEnglish }, highlight = LowItemPredicate7),
    TableColumn("type", "Type", 100.dp, text = { it.item.itemType.orEmpty() }, sortKey = { it.item.itemType }, highlight = LowItemPredicate11),
    TableColumn("quantity", "Qty", 80.dp, numeric = true, text = { it.item.quantity?.toBigDecimalExact()?.plain().orEmpty() }, sortKey = { it.item.quantity }, highlight = LowItemPredicate15),
    TableColumn("unit_price", "Unit price", 120.dp, numeric = true, text = { Money.format(it.item.unitPriceMinor, it.bill.currency).orEmpty() }, sortKey = { it.item.unitPriceMinor }, highlight = LowItemPredicate18),
    TableColumn("line_total", "Line total", 120.dp, numeric = true, text = { Money.format(it.item.lineTotalMinor, it.bill.currency).orEmpty() }, sortKey = { it.item.lineTotalMinor }, highlight = LowItemPredicate21),
)
