/*
 * Shows a card's actions as a row of buttons with an overflow menu, and runs each tap through an
 * optional form dialog and an optional confirm dialog before reporting it to the host through
 * onAction. CardActionBar keeps which action is waiting for a form or a confirmation in two pieces
 * of remembered state. Those states decide whether ActionFormDialog or ActionConfirmDialog is
 * shown. A form's submitted JSON is carried into the confirm step, so the host receives that input
 * only after both steps succeed. ActionButton picks the button look from the action's style and
 * shows a spinner in place of the label while that action is busy.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.feed.wantsSourceBeside
import kotlinx.serialization.json.JsonObject

/**
 * Renders a card's actions, [ActionRank]-arranged (≤2 inline + overflow).
 *
 * Mutating actions honour the per-action [CardAction.confirm] and
 * [CardAction.needsForm] affordances (confirm dialog, form dialog);
 * forms without visible fields skip straight to execution.
 *
 * Disabled actions that carry a [CardAction.disabledReason] show that reason
 * under the bar.
 *
 * [hide] lets the host suppress individual actions by id.
 */
@Composable
fun CardActionBar(
    card: Card,
    onAction: (card: Card, action: CardAction, input: JsonObject?) -> Unit,
    modifier: Modifier = Modifier,
    busyActionId: String? = null,
    hide: Set<String> = emptySet(),
) {
    val actions = card.actions.filterNot { it.id in hide }
    if (actions.isEmpty()) return
    var pendingForm by remember { mutableStateOf<CardAction?>(null) }
    var pendingConfirm by remember { mutableStateOf<Pair<CardAction, JsonObject?>?>(null) }
    // The three-way split is cached across recompositions and redone only when the card's id, its
    // update timestamp or the hidden set changes.
    val (primary, secondary, overflow) = remember(card.id, card.updatedAt, hide) {
        ActionRank.split(actions)
    }
    var overflowOpen by remember { mutableStateOf(false) }
    // While any action is busy, every inline button and the overflow trigger are disabled. The
    // spinner appears only on the button whose id matches.
    val busy = busyActionId != null

    // True only when the flag is set and at least one field is not hidden. A schema whose fields
    // are all hidden returns false, so the action falls through to the confirm check or a direct
    // call.
    fun needsForm(a: CardAction): Boolean =
        a.needsForm && formFieldsOf(a.inputSchema, card).any { !it.hidden }

    // The order of checks matters. Source-beside actions skip everything else. An action with both
    // a form and a confirm opens the form first, and the confirm step follows on submit with the
    // entered input.
    fun handle(a: CardAction) {
        when {
            // Actions that want the source beside skip form and confirm and
            // go straight to the host.
            wantsSourceBeside(card, a) -> onAction(card, a, null)
            // Empty form → skip straight to execution (a form-only action with
            // zero visible fields is just a plain action).
            needsForm(a) -> pendingForm = a
            // No form was shown, so the confirm step carries null input.
            a.confirm != null -> pendingConfirm = a to null
            else -> onAction(card, a, null)
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        primary?.let {
            ActionButton(it, enabled = !busy && !it.disabled, busy = busyActionId == it.id) { handle(it) }
        }
        secondary?.let {
            ActionButton(it, enabled = !busy && !it.disabled, busy = busyActionId == it.id) { handle(it) }
        }
        if (overflow.isNotEmpty()) {
            Box {
                IconButton(onClick = { overflowOpen = true }, enabled = !busy) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More")
                }
                DropdownMenu(expanded = overflowOpen, onDismissRequest = { overflowOpen = false }) {
                    for (a in overflow) {
                        DropdownMenuItem(
                            text = { Text(a.label) },
                            onClick = { overflowOpen = false; handle(a) },
                            enabled = !a.disabled,
                        )
                    }
                }
            }
        }
    }
    // Show why disabled actions can't be tapped, right under the bar.
    val reasons = listOfNotNull(primary, secondary).plus(overflow)
        .filter { it.disabled && !it.disabledReason.isNullOrBlank() }
    // Reasons appear in the order primary, secondary, then overflow. Hidden actions never show
    // here. A disabled action with a null or blank reason adds no line.
    for (a in reasons) {
        Text(
            text = "${a.label}: ${a.disabledReason}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    }

    // The dialogs sit outside the Column, and each is shown only while its state is non-null.
    // Submitting the form clears pendingForm, then either hands the input to the confirm step or
    // calls onAction at once.
    pendingForm?.let { a ->
        ActionFormDialog(
            card = card,
            action = a,
            onDismiss = { pendingForm = null },
            onSubmit = { input ->
                pendingForm = null
                if (a.confirm != null) pendingConfirm = a to input else onAction(card, a, input)
            },
        )
    }
    // Confirming clears the pending state before calling the host, so the dialog closes whatever
    // onAction does.
    pendingConfirm?.let { (a, input) ->
        ActionConfirmDialog(
            action = a,
            onDismiss = { pendingConfirm = null },
            onConfirm = { pendingConfirm = null; onAction(card, a, input) },
        )
    }
}

/**
 * The confirm dialog for a mutating action. Plain actions use the action's
 * own confirm copy; selection actions ([CardAction.selection]) use the
 * selection's copy at [selectionCount] when that count is positive.
 */
@Composable
fun ActionConfirmDialog(
    action: CardAction,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    selectionCount: Int? = null,
) {
    // Without confirm copy the dialog renders nothing.
    val confirm = action.confirm ?: return
    // Selection copy is used only for a positive count. A null or zero count falls back to the
    // action's confirm copy.
    val sel = action.selection?.takeIf { (selectionCount ?: 0) > 0 }
    // With a count of 3, "{count}" in the selection body becomes "3". If neither the selection nor
    // the confirm copy has a body, the text slot below is null and the dialog shows no body.
    val body = sel?.body?.replace("{count}", "${selectionCount ?: 0}") ?: confirm.body
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(sel?.title?.forCount(selectionCount ?: 0) ?: confirm.title) },
        text = body?.let { { Text(it) } },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The label falls back from the selection's label to the confirm label to the
                // action's own label. The cancel label below falls back to "Cancel".
                Text(sel?.confirmLabel ?: confirm.confirmLabel ?: action.label)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(confirm.cancelLabel ?: "Cancel") }
        },
    )
}

/**
 * Draws one action as a button whose kind follows its style. The caller decides enablement
 * separately, because a busy button is not disabled here. Busy only swaps the label for an 18dp
 * spinner.
 */
@Composable
fun ActionButton(
    action: CardAction,
    enabled: Boolean,
    busy: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val content: @Composable () -> Unit = {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(action.label)
        }
    }
    when (action.actionStyle) {
        ActionStyle.PRIMARY -> FilledTonalButton(
            onClick = onClick, enabled = enabled, modifier = modifier,
        ) { content() }
        ActionStyle.SECONDARY -> OutlinedButton(
            onClick = onClick, enabled = enabled, modifier = modifier,
        ) { content() }
        // Destructive and link styles are both text buttons. They differ only in the error content
        // colour.
        ActionStyle.DESTRUCTIVE -> TextButton(
            onClick = onClick, enabled = enabled, modifier = modifier,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { content() }
        ActionStyle.LINK -> TextButton(
            onClick = onClick, enabled = enabled, modifier = modifier,
        ) { content() }
    }
}

// ---------------------------------------------------------------------------
// Form dialog for actions with an input schema
// ---------------------------------------------------------------------------

@Composable
fun ActionFormDialog(
    card: Card,
    action: CardAction,
    onDismiss: () -> Unit,
    onSubmit: (JsonObject) -> Unit,
) {
    // Fields and their edited values are keyed by action and card id, so typing survives
    // recomposition. They start again from initialValues when the dialog opens for another action
    // or card.
    val fields = remember(action.id, card.id) { formFieldsOf(action.inputSchema, card) }
    val values = remember(action.id, card.id) {
        mutableStateMapOf<String, String>().apply { putAll(initialValues(fields)) }
    }
    // Errors stay hidden until the first OK press that fails validation. Because errors are
    // recomputed on every composition, they then update live as the user edits.
    var showErrors by remember { mutableStateOf(false) }
    // values is a snapshot state map, so each edit recomposes and re-runs validation.
    val errors = validate(fields, values)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(action.label) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Writing into values is the only way edits reach validation and the payload that
                // OK builds.
                FormEditor(
                    fields = fields,
                    values = values,
                    errors = if (showErrors) errors else emptyMap(),
                    onChange = { key, value -> values[key] = value },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (errors.isEmpty()) onSubmit(buildPayload(fields, values)) else showErrors = true
            }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
