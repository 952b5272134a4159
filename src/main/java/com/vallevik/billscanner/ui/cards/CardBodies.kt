/*
 * Compose views that draw a card's body as a column of label and value rows. Most take a body that
 * is already typed and pass each optional field to KeyValueRow, which skips null or blank values,
 * so missing data simply leaves no row. The generic table and form views take the whole Card and
 * decode its body themselves. The form view falls back to the table view when the body is not a
 * form, and the table view falls back to listing the raw JSON keys. A form reaches the rest of the
 * app only through the onAction callback, carrying the card, the submit action and the built
 * payload.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.ApprovalRequestBody
import com.vallevik.billscanner.aoa.model.BillBatchBody
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FileLinkBody
import com.vallevik.billscanner.aoa.model.GenericFormBody
import com.vallevik.billscanner.aoa.model.GenericTableBody
import com.vallevik.billscanner.aoa.model.NoticeBody
import com.vallevik.billscanner.aoa.model.ReportTableBody
import com.vallevik.billscanner.aoa.model.ReviewNeededBody
import com.vallevik.billscanner.aoa.model.SessionSummaryBody
import kotlinx.serialization.json.JsonObject

/**
 * One bodyMedium line of text; muted switches the colour to onSurfaceVariant for secondary notes.
 */
@Composable
private fun Line(text: String, muted: Boolean = false) = Text(
    text = text,
    color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
    style = MaterialTheme.typography.bodyMedium,
)

/** A plain table: the body's summary, rows and columns, or else its raw keys and values. */
@Composable
fun GenericTableBodyView(card: Card) {
    // A null table, or one with neither rows nor a summary, falls through to the raw key listing
    // below.
    val table = card.bodyOrNull(GenericTableBody.serializer())
    if (table != null && (table.rows.isNotEmpty() || table.summary != null)) {
        table.summary?.let { Line(it, muted = true) }
        table.rows.forEach { row ->
            val cells = table.columns.mapNotNull { row.cells[it.key] }.joinToString(" · ")
            // With no label, the joined cells become the label only when the row has its own
            // value. With no value, the cells become the value and the label is empty. A row
            // lacking both label and value still shows its cells.
            KeyValueRow(row.label ?: cells.takeIf { row.value != null }.orEmpty(), row.value ?: cells, row.emphasis == "strong")
        }
        // Returning here keeps the raw listing below from also drawing.
        return
    }
    // Fallback: each top-level key is shown with underscores turned to spaces and the first letter
    // raised, so "due_date" becomes "Due date".
    card.body.forEach { (key, element) ->
        val row = JsonElementRow(element)
        // The element's text is preferred, then its obj as a string; when both are null,
        // KeyValueRow draws nothing for that key.
        KeyValueRow(key.replace('_', ' ').replaceFirstChar { it.uppercase() }, row.text ?: row.obj?.toString())
    }
}

/** A form drawn in the card, submitted through its `submit_action_id` action. */
@Composable
fun GenericFormBodyView(card: Card, onAction: (Card, CardAction, JsonObject?) -> Unit) {
    // When the body is not a form, the table view draws instead and nothing below runs.
    val form = card.asForm() ?: return GenericTableBodyView(card)
    // Keyed on id and updatedAt, so a newer copy of the card rebuilds the fields and drops any
    // edits, while plain recompositions keep them.
    val fields = remember(card.id, card.updatedAt) { formFieldsOf(form) }
    // A state map, so each edit through onChange recomposes the editor; it is seeded once per card
    // version from initialValues.
    val values = remember(card.id, card.updatedAt) { mutableStateMapOf<String, String>().apply { putAll(initialValues(fields)) } }
    // Errors stay hidden until a submit has been tried. This has no keys, so it is not reset when
    // the card updates.
    var showErrors by remember { mutableStateOf(false) }
    // Validation reruns on every recomposition, so the button sees errors that match the current
    // values.
    val errors = validate(fields, values)
    form.description?.let { Line(it, muted = true) }
    FormEditor(fields, values, if (showErrors) errors else emptyMap(), onChange = { key, value -> values[key] = value })
    // When no action matches submitActionId, the form draws without a button.
    val submit = card.actions.firstOrNull { it.id == form.submitActionId } ?: return
    // A tap sends the payload only when there are no errors; otherwise it reveals the errors and
    // sends nothing.
    FilledTonalButton(
        onClick = { if (errors.isEmpty()) onAction(card, submit, buildPayload(fields, values)) else showErrors = true },
        enabled = !submit.disabled,
        modifier = Modifier.padding(top = 8.dp),
    ) { Text(submit.label) }
}

@Composable
fun BillSummaryBodyView(body: BillSummaryBody) {
    KeyValueRow("Vendor", body.vendor.name)
    KeyValueRow("Status", body.statusWord)
    KeyValueRow("Bill number", body.billNumber)
    KeyValueRow("Date", body.billDate)
    // The total is the only bold row; rows whose value is null or blank are skipped.
    KeyValueRow("Total", body.total.format(), bold = true)
}

@Composable
fun ReviewNeededBodyView(body: ReviewNeededBody) {
    body.explanation?.let { Line(it) }
    body.reasons.forEach { Line("• $it", muted = true) }
    // A blank label falls back to the field name. The value and problem are joined with " — ", and
    // when both are null the empty text drops the row.
    body.fields.forEach { KeyValueRow(it.label.ifBlank { it.name }, listOfNotNull(it.value, it.problem).joinToString(" — ")) }
}

@Composable
fun ApprovalRequestBodyView(body: ApprovalRequestBody) {
    Line(body.summary)
    // A null amount gives a null value, so the row is left out.
    KeyValueRow("Amount", body.amount?.format(), bold = true)
    KeyValueRow("Asked by", body.requestedBy)
    KeyValueRow("Why", body.rationale)
    body.preview.forEach { line ->
        KeyValueRow("${line.accountCode} ${line.accountName}", (line.debit ?: line.credit)?.format())
    }
    body.risk.forEach { Line("${it.severity}: ${it.message}", muted = true) }
}

@Composable
fun ReportTableBodyView(body: ReportTableBody) {
    body.period?.let { Line("${it.from} – ${it.to}", muted = true) }
    body.rows.forEach { row ->
        val cells = body.columns.map { row.cells[it.key].orEmpty() }
        KeyValueRow(cells.firstOrNull().orEmpty(), cells.drop(1).joinToString(" · "), row.emphasis == "strong")
    }
    // The first column is the label column, so totals start from the second. With columns Name,
    // Debit and Credit and only Debit=100 in totals, this shows "Debit 100"; with no matching
    // totals there is no Total row.
    body.columns.drop(1).mapNotNull { c -> body.totals[c.key]?.let { "${c.label} $it" } }
        .takeIf { it.isNotEmpty() }?.let { KeyValueRow("Total", it.joinToString(" · "), bold = true) }
    if (body.truncated) Line("Only the first rows are shown.", muted = true)
}

@Composable
fun FileLinkBodyView(body: FileLinkBody) {
    KeyValueRow("File", body.filename)
    KeyValueRow("Type", body.mediaType)
}

@Composable
fun NoticeBodyView(body: NoticeBody) {
    // Only the severity "error" gets the error colour; every other severity uses onSurface.
    Text(
        body.message,
        color = if (body.severity == "error") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
    body.detail?.let { Line(it, muted = true) }
}

@Composable
fun BillBatchBodyView(body: BillBatchBody) {
    KeyValueRow("Bills", body.count.toString())
    KeyValueRow("Total", body.total.format(), bold = true)
    // One row per left-out bill, with the vendor as label and the reason as value.
    body.leftOut.forEach { KeyValueRow(it.vendor, it.reason) }
}

@Composable
fun SessionSummaryBodyView(body: SessionSummaryBody) {
    KeyValueRow("Scanned", body.scanned.toString())
    KeyValueRow("Bills", body.bills.toString())
    // Zero counts become null and so hide their rows. Scanned and Bills turn into non-blank text
    // and are drawn even at zero.
    KeyValueRow("Still reading", body.stillReading.takeIf { it > 0 }?.toString())
    KeyValueRow("To check", body.toCheck.takeIf { it > 0 }?.toString())
    KeyValueRow("Needs attention", body.needsAttention.takeIf { it > 0 }?.toString())
    KeyValueRow("Duplicates", body.duplicates.takeIf { it > 0 }?.toString())
    KeyValueRow("Total", body.total?.format(), bold = true)
}
