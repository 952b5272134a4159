/*
 * Screen for one stored bill, driven by a BillDetailViewModel kept per bill id. Its state picks
 * between a spinner, a not-found message and the content. The content holds a duplicate banner, an
 * unread notice, the zoomable image, and the editable fields with a save button. Edits are written
 * straight into the form's properties. Save, leave and delete all go through the view model, with
 * results shown as snackbars. Leaving with a dirty form asks first, and each way of leaving
 * reports through logLeave.
 */
package com.vallevik.billscanner.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.data.CATEGORIES
import com.vallevik.billscanner.data.Fields
import com.vallevik.billscanner.data.LANGUAGES
import com.vallevik.billscanner.data.LOW_CONFIDENCE
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.ui.Amber
import com.vallevik.billscanner.ui.appContainer
import java.io.File
import kotlinx.coroutines.launch

/** One archived bill: its image, the fields and items to correct, save, delete and duplicates. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillDetailScreen(billId: Long, onBack: () -> Unit, onOpenBill: (Long) -> Unit) {
    val container = appContainer()
    // The key gives each bill id its own view model, so following onOpenBill to another bill does
    // not reuse this one.
    val vm: BillDetailViewModel = viewModel(key = "bill-$billId") {
        BillDetailViewModel(billId, container.billRepository)
    }
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Save callbacks are not suspending, so snackbar messages are launched in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }

    // Wraps vm.save. afterSaved runs only on success, before the "n correction(s)" message. On
    // error only the message is shown, so a save-then-leave stays on the screen.
    val save: (() -> Unit) -> Unit = { afterSaved ->
        vm.save(
            onSaved = { n ->
                afterSaved()
                scope.launch { showSaveMessage(snackbar, "Saved — $n correction(s)") }
            },
            onError = { scope.launch { showSaveMessage(snackbar, it) } },
        )
    }
    // Shared by system back and the arrow button. A dirty form opens the leave dialog; otherwise
    // the leave is logged with false and the screen closes.
    val leave: () -> Unit = {
        if (state.form?.isDirty == true) {
            confirmLeave = true
        } else {
            vm.logLeave(false)
            onBack()
        }
    }
    // Intercepts system back, so unsaved edits cannot be left behind without the dialog.
    BackHandler(onBack = leave)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Bill") },
                navigationIcon = {
                    IconButton(onClick = leave) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (state.bill != null) {
                        // Delete is offered only once a bill is loaded.
                        IconButton(onClick = { confirmDelete = true }, content = BillDetailScreenLambdas.deleteIcon)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val bill = state.bill
        // Not yet loaded shows a spinner; loaded with no bill shows "Bill not found"; anything
        // else shows the content.
        if (!state.loaded || bill == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (state.loaded) Text("Bill not found") else CircularProgressIndicator()
            }
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val original = bill.duplicateOf
            // The banner shows only while the bill is marked a duplicate and that mark has not
            // been dismissed.
            if (original != null && !bill.duplicateDismissed) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("This looks like a duplicate of bill #$original", style = MaterialTheme.typography.titleSmall)
                        FlowRow {
                            TextButton(onClick = { onOpenBill(original) }, content = BillDetailScreenLambdas.openOriginalButtonLabel)
                            TextButton(onClick = MarkNotDuplicateAction(vm), content = BillDetailScreenLambdas.notDuplicateButtonLabel)
                            // Deleting the copy opens the same confirmation as the top-bar delete.
                            TextButton(onClick = { confirmDelete = true }, content = BillDetailScreenLambdas.deleteCopyButtonLabel)
                        }
                    }
                }
            }
            // PENDING and PROCESSING bills get the unread notice above the image.
            if (bill.status == BillStatus.PENDING || bill.status == BillStatus.PROCESSING) {
                Card(content = BillDetailScreenLambdas.unreadBillCard)
            }
            ZoomableImage(
                model = File(bill.imagePath),
                contentDescription = "The bill",
                modifier = Modifier.fillMaxWidth().height(320.dp),
            )
            // Without a form, neither fields nor a save button are drawn.
            state.form?.let { form ->
                BillFields(form, state.fieldConfidence)
                // Disabled while a save is running, so a second tap cannot start another save;
                // saves from here do nothing afterwards.
                Button(
                    onClick = { save {} },
                    enabled = !state.isSaving,
                    modifier = Modifier.fillMaxWidth(),
                    content = BillDetailScreenLambdas.saveButtonLabel,
                )
            }
        }
    }

    // Save closes the dialog first, then leaves only if the save succeeds. Discard logs the leave
    // with true, the only path that does, and leaves. Keep editing or tapping outside just closes
    // the dialog.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = BillDetailScreenLambdas.saveChangesQuestion,
            text = BillDetailScreenLambdas.unsavedEditsMessage,
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave = false
                    save {
                        vm.logLeave(false)
                        onBack()
                    }
                }, content = BillDetailScreenLambdas.saveTextButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = {
                    confirmLeave = false
                    vm.logLeave(true)
                    onBack()
                }, content = BillDetailScreenLambdas.discardButtonLabel)
                TextButton(onClick = { confirmLeave = false }, content = BillDetailScreenLambdas.keepEditingButtonLabel)
            },
        )
    }
    // onBack is passed as onDeleted, so the screen closes once the delete completes.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = BillDetailScreenLambdas.deleteBillQuestion,
            text = BillDetailScreenLambdas.deleteBillWarning,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    vm.delete(onDeleted = onBack)
                }, content = BillDetailScreenLambdas.deleteButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = BillDetailScreenLambdas.cancelButtonLabel)
            },
        )
    }
}

/** The editable header fields, amounts and items, each marked by its [Flag]. */
@Composable
private fun BillFields(form: BillForm, confidence: Map<String, Double>) {
    // Computed on every recomposition from the current text, so error marks follow each edit.
    val invalid = form.invalidNumbers()
    // A field is an error when its key is in invalid, and amber when its item is low or its
    // confidence is under LOW_CONFIDENCE. A key with no confidence counts as 1.0 and is never
    // amber on its own. The error note wins over the amber note.
    fun flag(key: String, lowItem: Boolean = false): Flag {
        val error = key in invalid
        val amber = lowItem || (confidence[key] ?: 1.0) < LOW_CONFIDENCE
        return Flag(
            amber = amber,
            error = error,
            note = when {
                error -> "Not a number"
                amber -> "Low confidence: check this"
                else -> null
            },
        )
    }
    // Each lambda writes straight into the form's property; the form itself holds the edited
    // values.
    FormText("Vendor", form.vendorName, { form.vendorName = it }, flag(Fields.VENDOR_NAME))
    FormText("Address", form.vendorAddress, { form.vendorAddress = it }, flag(Fields.VENDOR_ADDRESS))
    FormText("Date", form.billDate, { form.billDate = it }, flag(Fields.BILL_DATE))
    FormText("Bill number", form.billNumber, { form.billNumber = it }, flag(Fields.BILL_NUMBER))
    FormText("Purpose", form.billPurpose, { form.billPurpose = it }, flag(Fields.BILL_PURPOSE))
    Choices("Category", form.category, CATEGORIES, { form.category = it }, flag(Fields.CATEGORY))
    Choices("Language", form.language, LANGUAGES, { form.language = it }, flag(Fields.LANGUAGE))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null value shows as unchecked; the first tap stores an explicit true or false.
        Checkbox(checked = form.isHandwritten == true, onCheckedChange = { form.isHandwritten = it })
        Text("Handwritten")
    }
    FormText("Currency", form.currency, { form.currency = it }, flag(Fields.CURRENCY))
    // Numeric fields are single-line, use a decimal keyboard and are the ones checked by
    // invalidNumbers.
    FormText("Subtotal", form.subtotal, { form.subtotal = it }, flag(Fields.SUBTOTAL), numeric = true)
    FormText("Discount", form.discount, { form.discount = it }, flag(Fields.DISCOUNT), numeric = true)
    FormText("Tax", form.tax, { form.tax = it }, flag(Fields.TAX), numeric = true)
    FormText("Total", form.total, { form.total = it }, flag(Fields.TOTAL), numeric = true)

    Text("Items", style = MaterialTheme.typography.titleMedium)
    // Item keys include the index i, so confidence and error lookups are per row.
    form.items.forEachIndexed { i, item ->
        val low = item.confidence?.let { it < LOW_CONFIDENCE } == true
        Card {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FormText("Name as written", item.nameAsWritten, { item.nameAsWritten = it }, flag(Fields.item(i, Fields.NAME_AS_WRITTEN), low))
                FormText("Name in English", item.nameEnglish, { item.nameEnglish = it }, flag(Fields.item(i, Fields.NAME_ENGLISH), low))
                FormText("Type", item.itemType, { item.itemType = it }, flag(Fields.item(i, Fields.ITEM_TYPE), low))
                FormText("Quantity", item.quantity, { item.quantity = it }, flag(Fields.item(i, Fields.QUANTITY), low), numeric = true)
                FormText("Unit", item.unit, { item.unit = it }, flag(Fields.item(i, Fields.UNIT), low))
                FormText("Unit price", item.unitPrice, { item.unitPrice = it }, flag(Fields.item(i, Fields.UNIT_PRICE), low), numeric = true)
                FormText("Line total", item.lineTotal, { item.lineTotal = it }, flag(Fields.item(i, Fields.LINE_TOTAL), low), numeric = true)
                // After a removal, later items take lower indexes, so their confidence and error
                // lookups use their new positions.
                TextButton(onClick = { form.items.removeAt(i) }, content = BillDetailScreenLambdas.removeButtonLabel)
            }
        }
    }
    // New items start as a blank ItemForm at the end of the list.
    TextButton(onClick = { form.items.add(ItemForm()) }, content = BillDetailScreenLambdas.addItemButtonLabel)
    FormText("Unreadable notes", form.unreadableNotes, { form.unreadableNotes = it }, flag(Fields.UNREADABLE_NOTES))
}

@Composable
private fun FormText(label: String, value: String, onChange: (String) -> Unit, flag: Flag, numeric: Boolean = false) {
    // Supporting text appears only when the flag has a note; flag.error sets the error state.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        isError = flag.error,
        supportingText = flag.note?.let { { Text(it) } },
        singleLine = numeric,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        colors = if (flag.amber) {
            // Amber borders apply in both the focused and unfocused states.
            OutlinedTextFieldDefaults.colors(unfocusedBorderColor = Amber, focusedBorderColor = Amber)
        } else {
            OutlinedTextFieldDefaults.colors()
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A fixed list of values as chips; tapping the chosen one clears it. */
@Composable
private fun Choices(label: String, value: String, options: List<String>, onChange: (String) -> Unit, flag: Flag) {
    Column {
        // Only the label turns amber; error state is not shown for choices.
        Text(label, style = MaterialTheme.typography.labelLarge, color = if (flag.amber) Amber else Color.Unspecified)
        // Matching ignores case, so the value "food" selects the "Food" chip. Tapping the selected
        // chip sets the value to "", and tapping another stores the option exactly as listed.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A value that is not blank and not among the options gets its own chip so it stays
            // visible. With options Food and Fuel and the value "Parking", three chips show, and
            // Parking is selected.
            val extra = value.takeIf { v -> v.isNotBlank() && options.none { it.equals(v, ignoreCase = true) } }
            (options + listOfNotNull(extra)).forEach { option ->
                FilterChip(
                    selected = value.equals(option, ignoreCase = true),
                    onClick = { onChange(if (value.equals(option, ignoreCase = true)) "" else option) },
                    label = { Text(option) },
                )
            }
        }
    }
}
