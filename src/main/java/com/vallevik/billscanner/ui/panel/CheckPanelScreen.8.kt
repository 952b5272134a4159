/*
 * Renders a check panel's bottom bar: reasons for disabled actions, a wrapping row of the primary,
 * tertiary and follow-up buttons, and a full-width secondary button below. Primary and secondary
 * clicks go straight to their callbacks. A tertiary click opens a local AlertDialog first when the
 * action has a confirm. Follow-up clicks pass through choose, which may open ActionFormDialog and
 * then ActionConfirmDialog before onAction receives the action and any form input. Three
 * remembered state values record which dialog is open, and every button is disabled while
 * submitting is true.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.cards.ActionButton
import com.vallevik.billscanner.ui.cards.ActionConfirmDialog
import com.vallevik.billscanner.ui.cards.ActionFormDialog
import com.vallevik.billscanner.ui.feed.wantsSourceBeside
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CheckPanelBottomBar(
    card: Card?,
    primary: CardAction?,
    secondary: CardAction?,
    tertiary: CardAction?,
    next: List<CardAction>,
    submitting: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
    onAction: (CardAction, JsonObject?) -> Unit,
) {
    // Governs only the tertiary action's dialog. The tertiary button sets it, and either dialog
    // button or a dismissal clears it.
    var showConfirm by remember { mutableStateOf(false) }
    // Holds the follow-up action whose form is open; null means no form dialog is shown.
    var pendingForm by remember { mutableStateOf<CardAction?>(null) }
    // Holds a follow-up action awaiting confirmation, paired with the form input collected for it,
    // or null input when no form was shown.
    var pendingConfirm by remember { mutableStateOf<Pair<CardAction, JsonObject?>?>(null) }

    // Routes a follow-up action straight through, to its form, or to its confirmation.
    fun choose(action: CardAction) {
        when {
            // This check comes first, so an action that wantsSourceBeside accepts skips both form
            // and confirmation even when needsForm or confirm is set. It is only tried when card
            // is non-null.
            card != null && wantsSourceBeside(card, action) -> onAction(action, null)
            // An action needing a form opens the form first; its confirm, if any, is handled after
            // submit rather than here.
            action.needsForm -> pendingForm = action
            action.confirm != null -> pendingConfirm = action to null
            else -> onAction(action, null)
        }
    }

    val confirm = tertiary?.confirm
    // The dialog renders only while showConfirm is set and the tertiary action still has a
    // confirm.
    if (showConfirm && tertiary != null && confirm != null) {
        // The confirm button's text falls back to the action's own label when confirm has no
        // confirmLabel.
        AlertDialog(onDismissRequest = {
            showConfirm = false
        }, confirmButton = {
            TextButton(onClick = {
                showConfirm = false
                onTertiary()
            }) { Text(confirm.confirmLabel ?: tertiary.label) }
        }, dismissButton = {
            TextButton(onClick = {
                showConfirm = false
            }) { Text("Cancel") }
        }, title = {
            Text(confirm.title)
        })
    }
    // A follow-up action's form, then its confirmation, before it is sent.
    pendingForm?.let { action ->
        if (card != null) ActionFormDialog(
            card = card,
            action = action,
            onDismiss = { pendingForm = null },
            onSubmit = { input ->
                pendingForm = null
                if (action.confirm != null) pendingConfirm = action to input else onAction(action, input)
            },
        )
    }
    // The pair destructures into the action and either the submitted form input or null, when the
    // action came straight from choose.
    pendingConfirm?.let { (action, input) ->
        ActionConfirmDialog(
            action = action,
            onDismiss = { pendingConfirm = null },
            onConfirm = { pendingConfirm = null; onAction(action, input) },
        )
    }

    Surface {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Show the reason for every disabled action, including the bar's own buttons.
            val disabledReasonked = listOfNotNull(
                tertiary?.takeIf { it.disabled && !it.disabledReason.isNullOrBlank() },
                primary?.takeIf { it.disabled && !it.disabledReason.isNullOrBlank() },
                secondary?.takeIf { it.disabled && !it.disabledReason.isNullOrBlank() },
            ) + next.filter { it.disabled && !it.disabledReason.isNullOrBlank() }
            // For example, if primary is disabled with a reason and two follow-ups are disabled
            // but one has a blank reason, two lines show: primary's first, then the follow-up's.
            // Tertiary reasons always come before primary, then secondary, then follow-ups in list
            // order.
            disabledReasonked.forEach { action ->
                Text(
                    text = "${action.label}: ${action.disabledReason}",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The row is skipped when it would be empty; secondary alone does not count because it
            // sits outside the row.
            if (primary != null || tertiary != null || next.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Row buttons always pass isSubmitting as false, so only the secondary button
                    // shows the submitting state.
                    primary?.let { action ->
                        ActionButton(
                            action = action,
                            enabled = !submitting && !action.disabled,
                            isSubmitting = false,
                            onClick = onPrimary,
                        )
                    }
                    // When the action has a confirm, the click only sets showConfirm, so
                    // onTertiary runs from the dialog's confirm button instead.
                    tertiary?.let { action ->
                        ActionButton(
                            action = action.withDestructiveStyle(),
                            enabled = !submitting && !action.disabled,
                            isSubmitting = false,
                            onClick = { if (action.confirm != null) showConfirm = true else onTertiary() },
                        )
                    }
                    // Follow-ups also get withDestructiveStyle and route through choose, in list
                    // order.
                    next.forEach { action ->
                        ActionButton(
                            action = action.withDestructiveStyle(),
                            enabled = !submitting && !action.disabled,
                            isSubmitting = false,
                            onClick = { choose(action) },
                        )
                    }
                }
            }

            // The secondary button is placed below the row at full width and is the only button
            // given submitting as isSubmitting.
            secondary?.let { action ->
                ActionButton(
                    action = action,
                    enabled = !submitting && !action.disabled,
                    isSubmitting = submitting,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onSecondary,
                )
            }
        }
    }
}
