package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.OdooExportBody

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The Odoo widgets: the status badge, the bill's Odoo section with its
 * actions, and the Odoo export report.
 */

const val ODOO_BADGE_TAG = "odoo-badge"
const val ODOO_CANDIDATE_TAG = "odoo-candidate"
const val ODOO_OUT_OF_STEP_TAG = "odoo-out-of-step"
const val ODOO_SECTION_TAG = "odoo-section"

// The bill actions the Odoo section places.
val ODOO_BILL_ACTIONS = setOf(
    "resend_odoo", "find_odoo_vendor", "choose_odoo_vendor",
    "create_odoo_vendor", "recheck_odoo",
)

/**
 * The Odoo section of a bill: badge, out-of-step note, error, the
 * recorded vendor, the vendor choice and the remaining Odoo actions.
 * It handles the actions' forms and confirmations itself; pass
 * [showBadge] false where the badge is shown elsewhere.
 */
@Composable
fun OdooBillSection(
    card: Card,
    odoo: BillSummaryBody.Odoo,
    busy: Boolean,
    onAct: (CardAction, JsonObject?) -> Unit,
    showBadge: Boolean = true,
) {
    // The action whose form is open, and the action (with its payload)
    // waiting for confirmation; both reset when the card changes.
    var pendingAction by remember(card.id) { mutableStateOf<CardAction?>(null) }
    // The payload travels with the pending action, so a confirmation that follows a form sends the
    // form's fields and not null.
    var pendingConfirm by remember(card.id) { mutableStateOf<Pair<CardAction, JsonObject?>?>(null) }

    // An action that needs fields opens its form first; one with a
    // confirmation asks before it is sent.
    fun choose(action: CardAction) {
        // Order matters: an action with both a form and a confirmation opens the form first, and
        // the confirmation is asked only after the form is accepted.
        when {
            action.needsForm -> { pendingAction = action }
            action.confirm != null -> { pendingConfirm = Pair(action, null) }
            else -> onAct(action, null)
        }
    }

    // Only actions whose id is in ODOO_BILL_ACTIONS appear here; any other card action is left to
    // whoever renders the rest of the card.
    val billActions = card.actions.filter { it.id in ODOO_BILL_ACTIONS }
    val vendorAction = billActions.firstOrNull { it.id == "choose_odoo_vendor" }
    // The vendor choice offers only the candidates whose partner id the
    // picker action's schema allows.
    val partnerIds = vendorAction?.let { partnerIdsOf(it) } ?: emptySet()
    // With no enum in the schema the allowed set is empty, so no candidate is listed even when the
    // picker action exists.
    val candidates = odoo.candidates.filter { it.id in partnerIds }
    // The picker never becomes a button; without allowed candidates it cannot be reached from this
    // section at all.
    val otherActions = billActions.filter { it.id != "choose_odoo_vendor" }
    // Only the first disabled action with a non-blank reason is explained; reasons on later
    // disabled actions are not shown.
    val disabledReason = billActions
        .firstOrNull { it.disabled && !it.disabledReason.isNullOrBlank() }
        ?.disabledReason

    Column(modifier = Modifier.fillMaxWidth().testTag(ODOO_SECTION_TAG)) {
        SectionLabel("Odoo")
        if (showBadge) OdooBadge(odoo)
        odoo.outOfStep?.message?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 6.dp).testTag(ODOO_OUT_OF_STEP_TAG),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        odoo.error?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The recorded vendor, with how it was matched.
        val vendor = odoo.vendor
        Text(
            if (vendor != null) {
                "Vendor in Odoo: ${vendor.name}" + (matchWords(vendor)?.let { " ($it)" } ?: "")
            } else "No Odoo vendor yet",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The vendor choice: a list of the allowed candidates; a tap sends
        // the candidate's partner id with the picker action.
        if (vendorAction != null && candidates.isNotEmpty()) {
            Text(
                "Choose the vendor",
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.labelLarge,
            )
            for (candidate in candidates) {
                Text(
                    candidate.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(enabled = !busy && !vendorAction.disabled) {
                            // A candidate tap calls onAct directly, skipping choose(), so no form
                            // or confirmation is shown even if the picker action declares one.
                            onAct(
                                vendorAction,
                                buildJsonObject { put("partner_id", JsonPrimitive(candidate.id)) },
                            )
                        }
                        .padding(vertical = 12.dp)
                        .testTag(ODOO_CANDIDATE_TAG),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // The first disabled action's reason, shown as text.
        disabledReason?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (otherActions.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The remaining bill actions as buttons.
                otherActions.forEach { action ->
                    ActionButton(action, !busy && !action.disabled, false) { choose(action) }
                }
            }
        }
    }

    // The action's own form (needsForm) and its confirmation.
    pendingAction?.let { action ->
        ActionFormDialog(
            card = card,
            action = action,
            onDismiss = { pendingAction = null },
            onSubmit = { payload ->
                pendingAction = null
                // An action with a form may also need confirmation; it is
                // asked after the form is accepted.
                if (action.confirm != null) pendingConfirm = Pair(action, payload)
                else onAct(action, payload)
            },
        )
    }

    // pendingConfirm is only set for actions with a confirm, so this return only covers the
    // nullable type.
    pendingConfirm?.let { (action, payload) ->
        val confirm = action.confirm ?: return@let
        AlertDialog(
            onDismissRequest = { pendingConfirm = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingConfirm = null; onAct(action, payload)
                }) { Text(confirm.confirmLabel ?: action.label) }
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirm = null }) { Text(confirm.cancelLabel ?: "Cancel") }
            },
            title = { Text(confirm.title) },
            text = confirm.body?.let { { Text(it) } },
        )
    }
}

/**
 * Fuzzy confidence is scaled and truncated, e.g. 0.876 gives "similar name, 87% sure". An empty
 * match gives no parenthesis, and an unknown match is shown as it is.
 */
private fun matchWords(vendor: BillSummaryBody.OdooVendor): String? = when (vendor.match) {
    "vat" -> "same VAT number"
    "exact" -> "same name"
    "chosen" -> "chosen by a person"
    "created" -> "created in Odoo"
    "fuzzy" -> "similar name" + (vendor.confidence?.let { ", ${(it * 100).toInt()}% sure" } ?: "")
    "" -> null
    else -> vendor.match
}

/** The partner ids the picker action's own schema enumerates. */
private fun partnerIdsOf(action: CardAction): Set<Long> {
    // A missing or non-object properties, partner_id or enum yields an empty set, which hides the
    // candidate list.
    val properties = action.inputSchema?.get("properties") as? JsonObject
    val partnerId = properties?.get("partner_id") as? JsonObject ?: return emptySet()
    val enumValues = partnerId["enum"] as? JsonArray ?: return emptySet()
    // Enum entries may be numbers or numeric strings; anything not parsing as a Long is dropped,
    // e.g. [12, "34", "x", 5.0] gives {12, 34}.
    return enumValues.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.toSet()
}

/**
 * The Odoo export report: a progress line while the export runs, then
 * the counts and one row per bill with its Odoo badge and error.
 */
@Composable
fun OdooExportBodyView(body: OdooExportBody) {
    val uriHandler = LocalUriHandler.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // Any status other than "running", including a missing one, shows the counts and rows.
        if (body.status == "running") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Sending to Odoo…", modifier = Modifier.padding(start = 10.dp), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            Text(
                listOf(
                    "${body.sent} sent",
                    "${body.linked} linked to an existing Odoo bill",
                    "${body.failed} failed",
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
            )
            for (bill in body.bills) {
                // Only absolute http(s) links make the row tappable.
                val url = bill.url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (url != null) Modifier.clickable { runCatching { uriHandler.openUri(url) } } else Modifier)
                        .padding(vertical = 6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(bill.vendor, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        // Only the status is passed, so the link is opened by tapping the row
                        // rather than the badge.
                        OdooBadge(BillSummaryBody.Odoo(status = bill.status), compact = false)
                    }
                    bill.error?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * The Odoo status badge: icon and word, with a spoken label of its own.
 * It renders nothing when there is no status (null or empty), and opens
 * the Odoo record when it carries an http(s) link.
 */
@Composable
fun OdooBadge(
    odoo: BillSummaryBody.Odoo?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Returning before anything is composed means a bill without a status leaves no empty badge or
    // tag behind.
    val look = lookOf(odoo?.status) ?: return
    val uriHandler = LocalUriHandler.current
    val url = odoo?.url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
    Surface(
        // The spoken label says the badge opens the record when it has a link.
        modifier = modifier
            .testTag(ODOO_BADGE_TAG)
            .semantics {
                // The label carries the full status word even in compact form, e.g. "Linked in
                // Odoo, opens the Odoo record".
                contentDescription = look.word +
                    if (url != null) ", opens the Odoo record" else ""
            }
            .then(
                if (url != null) Modifier.clickable { runCatching { uriHandler.openUri(url) } }
                else Modifier
            ),
        shape = RoundedCornerShape(8.dp),
        color = if (look.failed) MaterialTheme.colorScheme.errorContainer
        else MaterialTheme.colorScheme.secondaryContainer,
        contentColor = if (look.failed) MaterialTheme.colorScheme.onErrorContainer
        else MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = if (compact) 6.dp else 8.dp,
                vertical = if (compact) 2.dp else 4.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                look.icon,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 12.dp else 14.dp),
            )
            // One line only, so a long unknown status such as "Odoo: something" is cut off instead
            // of growing the badge.
            Text(
                // The compact form shows just "Odoo"; the status word stays
                // in the accessibility label.
                if (compact) "Odoo" else look.word,
                modifier = Modifier.padding(start = 4.dp),
                maxLines = 1,
                style = if (compact) MaterialTheme.typography.labelSmall
                else MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// The badge's word, icon and failure flag for a status; none for a
// missing or empty status.
private fun lookOf(status: String?): OdooLook? = when (status) {
    // An unknown status still gets a badge, with the check icon and the non-failure colours.
    null, "" -> null
    "sent" -> OdooLook("In Odoo", Icons.Default.Check, false)
    "linked" -> OdooLook("Linked in Odoo", Icons.Default.Done, false)
    "failed" -> OdooLook("Odoo failed", Icons.Default.Warning, true)
    else -> OdooLook("Odoo: $status", Icons.Default.Check, false)
}
