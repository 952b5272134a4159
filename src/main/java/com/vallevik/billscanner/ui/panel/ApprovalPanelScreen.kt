/*
 * Shows a bill approval workspace: a pager of cards, with each page showing the bill's source
 * image, a read-only summary and an action bar. Each page decodes the card body once per card id
 * and update stamp. The photo and the summary both read from that decoded body. The bar orders the
 * card's actions with choosePrimaryAction and restyles them with withDestructiveStyle. A chosen
 * action reaches onAct directly, or after a form dialog, a confirmation dialog, or both, in that
 * order. A non-null busyActionId disables every button until it clears.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.ActionButton
import com.vallevik.billscanner.ui.cards.ActionFormDialog
import com.vallevik.billscanner.ui.cards.AuthorisationRows
import com.vallevik.billscanner.ui.cards.BillReadRows
import com.vallevik.billscanner.ui.cards.BillTrailRows
import com.vallevik.billscanner.ui.cards.CardStatusChip
import com.vallevik.billscanner.ui.cards.ConfidenceChip
import com.vallevik.billscanner.ui.cards.KeyValueRow
import com.vallevik.billscanner.ui.cards.ODOO_BILL_ACTIONS
import com.vallevik.billscanner.ui.cards.OdooBadge
import com.vallevik.billscanner.ui.cards.OdooBillSection
import com.vallevik.billscanner.ui.cards.PaymentChip
import com.vallevik.billscanner.ui.cards.ReadByBadge
import com.vallevik.billscanner.ui.cards.SectionLabel
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.feed.FeedViewModel
import com.vallevik.billscanner.ui.feed.wantsSourceBeside
import kotlinx.serialization.json.JsonObject

/** Test tags used on the panel's read-only summary. */
const val SCANNED_BY_TAG = "scanned-by"
const val NOT_A_VENDOR_NAME_TAG = "not-a-vendor-name"
/**
 * Used as a prefix with the badge text appended, so the CSV badge is tagged "file-badge-CSV".
 */
const val FILE_BADGE_TAG = "file-badge"
const val PANEL_BADGES_TAG = "panel-badges"

/**
 * Matched on action id alone; withDestructiveStyle restyles these ids only when the action is not
 * already destructive.
 */
private val DESTRUCTIVE_BY_CONVENTION = setOf("reject", "delete", "undo_approval")

/**
 * Hands BillPager the cards, start index, view model, close callback and the "Bill" label, plus a
 * page lambda that draws each card with the current busy action id and the act callback.
 */
@Composable
fun ApprovalPanelScreen(cards: List<Card>, startIndex: Int, vm: FeedViewModel, onClose: () -> Unit) =
    BillPager(cards, startIndex, vm, onClose, "Bill") { card, busyActionId, onAct -> ApprovalPanelPage(card, busyActionId, onAct) }

/**
 * Workspace: source beside the read-only summary on a wide screen, source above it
 * on a phone, with the action bar underneath.
 */
@Composable
fun ApprovalPanelPage(card: Card, busyActionId: String?, onAct: (CardAction, JsonObject?) -> Unit) {
    val container = appContainer()
    val busy = busyActionId != null
    // Keyed on id and updatedAt, so a changed card is decoded again; a null body makes the summary
    // show only the card title.
    val body = remember(card.id, card.updatedAt) { card.bodyOrNull(BillSummaryBody.serializer()) }
    // Prefers the first image link and falls back to the first link of any kind. With links [pdf,
    // jpg] the jpg is used; with only [pdf] the pdf is used; with no links the url is null.
    val url = card.sourceLinks.firstOrNull { it.isImage() }?.url ?: card.sourceLinks.firstOrNull()?.url
    // Image model for the source; PhotoLoading until looked up, then null when there is no link or
    // loading fails.
    val image by produceState<Any?>(PhotoLoading, url) {
        // runCatching turns a failed lookup into null. produceState restarts with the url key, so
        // a new url shows PhotoLoading again until its lookup ends.
        value = if (url == null) null else runCatching { container.aoa.current().imageModel(url) }.getOrNull()
    }

    Column(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The split is at 600dp: a 600dp-wide area goes side by side, while 599dp stacks.
            if (maxWidth >= 600.dp) {
                // Wide: source beside summary, each taking half the width.
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    Photo(image, url, Modifier.weight(1f).fillMaxHeight(), readBy = body?.readBy)
                    VerticalDivider(Modifier.fillMaxHeight())
                    ReadOnlySummary(card, body, busy, onAct, Modifier.weight(1f).fillMaxHeight())
                }
            } else {
                // Narrow: source above the summary as the shorter pane.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The weights share the height above the bar 42/58 between source and summary.
                    Photo(image, url, Modifier.fillMaxWidth().weight(0.42f), readBy = body?.readBy)
                    HorizontalDivider()
                    ReadOnlySummary(card, body, busy, onAct, Modifier.fillMaxWidth().weight(0.58f))
                }
            }
        }
        // The bar sits outside the weighted box, so it is measured at its own height and the box
        // takes what remains.
        ApprovalBottomBar(card, busy, onAct)
    }
}

/** A small labelled badge for an exported file. */
@Composable
private fun FileBadge(text: String) {
    Surface(
        modifier = Modifier.testTag("$FILE_BADGE_TAG-$text"),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) { Text(text, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), maxLines = 1, style = MaterialTheme.typography.labelSmall) }
}

/** The read-only summary: a lazy list of the bill's fields, lines and proposed entry. Nothing here is editable. */
@Composable
private fun ReadOnlySummary(card: Card, body: BillSummaryBody?, busy: Boolean, onAct: (CardAction, JsonObject?) -> Unit, modifier: Modifier = Modifier) =
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp)) {
        if (body == null) {
            item { Text(card.title, style = MaterialTheme.typography.titleMedium) }
            // Returning here stops adding items, so an undecodable body shows nothing beyond the
            // title.
            return@LazyColumn
        }
        item {
            Text(body.vendor.name, style = MaterialTheme.typography.titleMedium)
            // A missing or blank scanner name leaves out the "Scanned by" line.
            val by = body.trail?.scanned?.by?.takeIf { it.isNotBlank() }
            if (by != null) {
                Text(text = "Scanned by $by", modifier = Modifier.testTag(SCANNED_BY_TAG),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (!body.vendor.nameIsAName) {
                Text(
                    text = "Not a vendor name \u2014 this is what the reader saw where the vendor should be.",
                    modifier = Modifier.padding(top = 2.dp).testTag(NOT_A_VENDOR_NAME_TAG),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Status, confidence, payment, reader and file badges under the vendor name.
            FlowRow(
                modifier = Modifier.padding(top = 6.dp, bottom = 2.dp).testTag(PANEL_BADGES_TAG),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                CardStatusChip(card, Modifier, true)
                card.confidence?.let { ConfidenceChip(it, Modifier, true) }
                PaymentChip(body.payment, Modifier, true)
                ReadByBadge(body.readBy, Modifier, true)
                // A badge appears whenever the stamp is non-null, even when it is blank.
                if (body.exports?.csv != null) FileBadge("CSV")
                if (body.exports?.xlsx != null) FileBadge("Excel")
                OdooBadge(body.odoo)
            }
            BillTrailRows(body.trail)
            AuthorisationRows(body.authorisation)
            // Per-file export stamp when present, else the trail's stamp.
            val csvWhen = (body.exports?.csv ?: body.trail?.exportedCsvAt)?.takeIf { it.isNotBlank() }
            if (csvWhen != null) KeyValueRow("In the CSV", csvWhen)
            val xlsxWhen = (body.exports?.xlsx ?: body.trail?.exportedXlsxAt)?.takeIf { it.isNotBlank() }
            if (xlsxWhen != null) KeyValueRow("In the workbook", xlsxWhen)
            // The older single stamp is shown only when neither the per-file stamps nor the
            // trail's workbook stamp exist, so it never adds a second workbook row.
            if (body.exports == null && body.trail?.exportedXlsxAt == null)
                body.exportedAt?.takeIf { it.isNotBlank() }?.let { KeyValueRow("In the workbook", it) }
            KeyValueRow("Bill number", body.billNumber)
            KeyValueRow("Department", body.department?.name)
            KeyValueRow("Project", body.project?.name)
            KeyValueRow("Date", body.billDate)
            KeyValueRow("Subtotal", body.subtotal?.format())
            KeyValueRow("Tax", body.tax?.format())
            // Total is never null here, so it is always formatted and shown in bold.
            KeyValueRow("Total", body.total.format(), bold = true)
            body.rejection?.let { KeyValueRow("Rejected", it.label) }
            body.sentBackNote?.let { KeyValueRow("Sent back", it) }
        }
        // The Odoo section gets the same busy flag and act callback as the bar, so actions fired
        // there go through the same path.
        body.odoo?.let { odoo -> item { OdooBillSection(card, odoo, busy, onAct, false) } }
        if (body.lines.isNotEmpty()) {
            item { SectionLabel("Lines") }
            items(body.lines) { l -> ReadOnlyLine(l) }
        }
        // The proposed journal entry; the heading depends on whether the bill is approved.
        body.proposedEntry?.let { entry ->
            item {
                // This is an exact string match, so any stage other than "APPROVED" gets the
                // future-tense heading.
                SectionLabel(if (card.stage == "APPROVED") "How this was recorded" else "How this will be recorded")
                entry.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 6.dp)) }
            }
            items(entry.lines) { ProposedLine(it) }
            // The reason is shown only when the entry is not ready and a reason is present.
            if (!entry.ready) entry.whyNot?.let { item { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) } }
        }
        item { BillReadRows(body.trail) }
    }

/**
 * Orders the actions by the stage's convention (Excel export left out, unlisted actions
 * after), then splits off the first primary-styled action from the rest.
 */
fun choosePrimaryAction(stage: String?, actions: List<CardAction>): Pair<CardAction?, List<CardAction>> {
    // "export_excel" never reaches the bar.
    val list = actions.filter { it.id != "export_excel" }
    val railing = when (stage) {
        "APPROVED" -> listOf("undo_approval", "delete")
        "REJECTED" -> listOf("restore", "delete")
        else -> listOf("approve", "send_back", "reject", "delete")
    }
    // Conventional ids come first in railing order, and the rest follow in their given order. With
    // stage null and actions [delete, archive, approve], the result is [approve, delete, archive].
    // A second action sharing a railing id is dropped, because only the first match is taken and
    // the filter excludes railing ids.
    val ordered = railing.mapNotNull { id -> list.firstOrNull { it.id == id } } +
        list.filter { it.id !in railing }
    val explicit = ordered.firstOrNull { it.actionStyle == ActionStyle.PRIMARY }
    // With no primary-styled action the first value is null and every ordered action lands in the
    // list. The split compares by equality, so any action equal to the primary is removed too.
    return explicit to ordered.filter { it != explicit }
}

/** Styles reject, delete and undo-approval as destructive when they aren't already. */
fun withDestructiveStyle(action: CardAction): CardAction =
    if (action.id in DESTRUCTIVE_BY_CONVENTION && action.actionStyle != ActionStyle.DESTRUCTIVE)
        /**
         * Returns a copy with style "destructive"; every other action is returned unchanged.
         */
        action.copy(style = "destructive") else action

@Composable
fun ApprovalBottomBar(card: Card, busy: Boolean, onAct: (CardAction, JsonObject?) -> Unit) {
    // While the bill has an Odoo section, that section offers the Odoo actions, so the bar leaves them out.
    val odooOwned = card.bodyOrNull(BillSummaryBody.serializer())?.odoo != null
    // Odoo actions are removed only when the body decodes and has an Odoo section; otherwise every
    // card action stays.
    val shown = if (odooOwned) card.actions.filter { it.id !in ODOO_BILL_ACTIONS } else card.actions
    val (primary, rest) = choosePrimaryAction(card.stage, shown)
    // The primary goes last. This list drives only the disabled-reason lines, so the primary's
    // reason prints after the others'.
    val ordered = if (primary != null) rest + primary else rest
    // Reset per card.
    val form = remember(card.id) { mutableStateOf<CardAction?>(null) }
    val confirming = remember(card.id) { mutableStateOf<Pair<CardAction, JsonObject?>?>(null) }
    // The branch order matters: a source-beside action skips its form and confirmation even if it
    // declares them, and a form comes before a confirmation.
    fun choose(a: CardAction) {
        when {
            // Actions that want the source beside go straight through.
            wantsSourceBeside(card, a) -> onAct(a, null)
            a.needsForm -> form.value = a
            a.confirm != null -> confirming.value = a to null
            else -> onAct(a, null)
        }
    }
    Surface(tonalElevation = 3.dp) {
        Column(Modifier.padding(16.dp)) {
            // Reasons for disabled actions.
            ordered.filter { it.disabled && it.disabledReason.isNullOrBlank().not() }.forEach {
                Text("${it.label}: ${it.disabledReason}", modifier = Modifier.padding(bottom = 4.dp),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (rest.isNotEmpty()) {
                FlowRow(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    rest.forEach { a ->
                        ActionButton(withDestructiveStyle(a), !busy && !a.disabled, busy = false) { choose(a) }
                    }
                }
            }
            if (primary != null) {
                ActionButton(primary, !busy && !primary.disabled, busy = busy, modifier = Modifier.fillMaxWidth()) { choose(primary) }
            }
        }
    }
    // Form dialog first, then the confirmation when the action asks for one.
    form.value?.let { a ->
        ActionFormDialog(card, a, onDismiss = { form.value = null }) { data ->
            form.value = null
            // After the form is submitted, its data is carried into the confirmation, so onAct
            // receives it once the user confirms.
            if (a.confirm != null) confirming.value = a to data else onAct(a, data)
        }
    }
    confirming.value?.let { (a, data) ->
        val cf = a.confirm
        if (cf != null) AlertDialog(
            onDismissRequest = { confirming.value = null },
            confirmButton = { TextButton(onClick = { confirming.value = null; onAct(a, data) }) { Text(cf.confirmLabel ?: a.label) } },
            dismissButton = { TextButton(onClick = { confirming.value = null }) { Text(cf.cancelLabel ?: "Cancel") } },
            title = { Text(cf.title) },
            text = cf.body?.let { b -> { Text(b) } },
        )
    }
}

/** One bill line as a name/amount row. */
@Composable
private fun ReadOnlyLine(line: BillSummaryBody.BillLine) {
    // The amount goes through the same format() used for the subtotal, tax and total.
    KeyValueRow(line.displayName, line.amount.format())
}

/** One journal line; its in-words text when present, else account, direction and amount. */
@Composable
private fun ProposedLine(entry: BillSummaryBody.ProposedEntry.EntryLine) {
    // Without in-words text the line reads as account, direction and amount, for example "Rent:
    // debit 100.00".
    Text(
        text = entry.inWords ?: "${entry.accountName}: ${entry.direction} ${entry.amount.format()}",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 3.dp),
    )
}
