package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.cards.ActionFormDialog
import kotlinx.serialization.json.JsonObject

/**
 * Bottom action bar of the check panel, with the delete confirmation, the action form
 * and the confirmation that follows a submitted form.
 */
@Composable
private fun CheckPanelBottomBar(
    confirmAction: CardAction?,
    deleteAction: CardAction?,
    rescanAction: CardAction?,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDelete: () -> Unit,
    onReadAgain: () -> Unit,
    card: Card? = null,
    otherActions: List<CardAction> = emptyList(),
    onAct: (CardAction, JsonObject) -> Unit = { _, _ -> },
) {
    // Not keyed on the card, so an open delete confirmation stays open when the focused card
    // changes.
    var confirmDelete by remember { mutableStateOf(false) }
    // Form and pending confirmation are reset whenever the focused card changes.
    var pendingForm by remember(card?.id) { mutableStateOf<CardAction?>(null) }
    var pendingAfterConfirm by remember(card?.id) { mutableStateOf<Pair<CardAction, JsonObject>?>(null) }

    // Dialogs are placed after the bar so they appear over it.
    Surface(
        tonalElevation = 3.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            rescanAction?.let { a ->
                OutlinedButton(onClick = onReadAgain, enabled = !busy) { Text(a.label ?: "Read again") }
            }
            // Without a confirmation the delete runs at once, with no dialog.
            deleteAction?.let { a ->
                OutlinedButton(
                    onClick = { if (a.confirm != null) confirmDelete = true else onDelete() },
                    enabled = !busy,
                ) { Text(a.label ?: "Delete") }
            }
            // These buttons are hidden without a card because their form is built from it.
            if (card != null) {
                otherActions.forEach { a ->
                    TextButton(onClick = { pendingForm = a }, enabled = !busy) { Text(a.label ?: "") }
                }
            }
            confirmAction?.let { a ->
                Button(onClick = onConfirm, enabled = !busy) { Text(a.label ?: "Confirm") }
            }
        }
    }

    // Read again on every recomposition, so the dialog stays hidden if the delete action no longer
    // carries a confirmation, even while the flag is still set.
    if (confirmDelete && deleteAction?.confirm != null) {
        // Copied to a local so the button lambdas below use a non-null confirmation.
        val deleteConfirm = deleteAction.confirm
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete()
                }) { Text(deleteConfirm.approveLabel ?: deleteAction.label ?: "OK") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(deleteConfirm.cancelLabel ?: "Cancel") }
            },
            title = { Text(deleteConfirm.title) },
            text = deleteConfirm.body?.let { { Text(it) } },
        )
    }
    // The form needs the focused card; with no card nothing is shown, but the pending action is
    // kept.
    pendingForm?.let { fa ->
        card?.let { focused ->
            ActionFormDialog(
                card = focused, action = fa,
                onDismiss = { pendingForm = null },
                onSubmit = { payload ->
                    pendingForm = null
                    // Actions with a confirmation are asked once more before they reach the host.
                    if (fa.confirm != null) pendingAfterConfirm = fa to payload
                    else onAct(fa, payload)
                },
            )
        }
    }
    pendingAfterConfirm?.let { (fa, payload) ->
        val c = fa.confirm
        // Only actions with a confirmation are stored here; the check repeats that so `c` is
        // non-null.
        if (c != null) {
            AlertDialog(
                onDismissRequest = { pendingAfterConfirm = null },
                confirmButton = {
                    TextButton(onClick = { pendingAfterConfirm = null; onAct(fa, payload) }) {
                        // The confirmation's own label wins, then the action's label, then the
                        // default.
                        Text(c.approveLabel ?: fa.label ?: "Confirm")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingAfterConfirm = null }) { Text(c.cancelLabel ?: "Cancel") }
                },
                title = { Text(c.title) },
                text = c.body?.let { { Text(it) } },
            )
        }
    }
}
