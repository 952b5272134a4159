/*
 * Renders two feed cards for a bill read: an in-progress row with a live elapsed clock and an
 * optional stop button, and a failure row that lists recovery actions. Both decode the card body
 * as BillSummaryBody and cope with a null result, and both send every user choice back through
 * onAct with an optional JSON payload. Per-card state, such as the clock, the one-shot overdue
 * flag and dialog visibility, is remembered keyed on card.id, so it starts fresh when a different
 * card fills the slot. Actions that carry a confirm block pass through an AlertDialog before
 * onAct; in the failure row, form actions open ActionFormDialog first and may then be confirmed.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.cards.ActionFormDialog
import com.vallevik.billscanner.ui.cards.bodyOrNull

import java.time.Instant

/**
 * Public so tests can find the elapsed-time text through its test tag.
 */
const val READING_ELAPSED_TAG = "reading-elapsed"

/** Inline "reading the bill" card with a live elapsed clock. */
@Composable
fun ReadingRow(card: Card, onAct: (CardAction, kotlinx.serialization.json.JsonObject?) -> Unit, onOverdue: () -> Unit = {}) {
    // If this yields null, reading is null as well and is handed as null to ReadingClock.
    val body = card.bodyOrNull(BillSummaryBody.serializer())
    val reading = body?.reading

    // Ticks once a second while this card is shown.
    val now = remember(card.id) { mutableStateOf(Instant.now()) }
    // Keyed on card.id, so the loop is cancelled when the row leaves composition or the card
    // changes. Each write to now triggers a recomposition, which re-evaluates overdue and the
    // clock line.
    LaunchedEffect(card.id) {
        while (true) {
            now.value = Instant.now()
            kotlinx.coroutines.delay(1000)
        }
    }

    // Recomputed on every tick from the latest instant, so this can flip while the card is on
    // screen.
    val overdue = ReadingClock.overdue(reading, now.value)

    // Ask once when the threshold is crossed.
    val asked = remember(card.id) { mutableStateOf(false) }
    // Keyed on overdue so the effect runs again when it flips. The asked flag limits onOverdue to
    // one call per card id: with false→true→false→true, it fires only on the first crossing.
    LaunchedEffect(card.id, overdue) {
        if (overdue && !asked.value) {
            asked.value = true
            onOverdue()
        }
    }

    // The card's `cancel` action, offered as a stop button.
    val abort = wantsStopButton(card.actions)
    // Set by the stop button only when the action has a confirm block; it controls the dialog
    // below.
    val confirming = remember(card.id) { mutableStateOf(false) }

    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Spins only while the read is not overdue.
                if (!overdue) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                // A blank title falls back to the default text.
                Text(card.title.ifBlank { "Reading the bill…" }, style = MaterialTheme.typography.titleSmall)
            }
            Text(
                ReadingClock.line(reading, card.createdAt, now.value),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp).testTag(READING_ELAPSED_TAG),
            )
            // Like the spinner, the linear bar is removed once the read is overdue.
            if (!overdue) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp))
            // The stop button is not gated on `overdue`.
            if (abort != null) {
                // With no confirm block, the button calls onAct at once with a null payload.
                // Otherwise it only opens the dialog, and onAct runs from the dialog's confirm
                // button.
                OutlinedButton(
                    onClick = { if (abort.confirm != null) confirming.value = true else onAct(abort, null) },
                    modifier = Modifier.padding(top = 10.dp),
                    enabled = !abort.disabled,
                ) { Text(abort.label.ifBlank { "Stop" }) }
            }
        }
    }

    // Confirmation before stopping, shown only when the action carries one.
    val confirm = abort?.confirm
    // The abort check keeps the dialog hidden if a later card update drops the cancel action while
    // confirming is still true.
    if (confirming.value && abort != null) {
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming.value = false
                    onAct(abort, null)
                }) { Text(confirm?.confirmLabel ?: "Stop") }
            },
            dismissButton = {
                TextButton(onClick = { confirming.value = false }) { Text(confirm?.cancelLabel ?: "Keep waiting") }
            },
            title = { Text(confirm?.title ?: "Stop reading this bill?") },
            text = confirm?.body?.let { message -> { Text(message) } },
        )
    }
}

/** Pure: returns the card action with id `cancel`, if any; [ReadingRow] keys its stop button on this. */
fun wantsStopButton(actions: List<CardAction>): CardAction? = actions.firstOrNull { it.id == "cancel" }

/** Failure card: what failed + enabled/disabled recovery actions. */
@Composable
fun ReadFailedRow(card: Card, onAct: (CardAction, kotlinx.serialization.json.JsonObject?) -> Unit) {
    // Only readFailed is read from this body; a null body gives the generic message and the error
    // color.
    val body = card.bodyOrNull(BillSummaryBody.serializer())
    // Holds the action waiting for confirmation together with its payload: null for a plain click,
    // the form output for a form submission.
    val pending = remember(card.id) { mutableStateOf<Pair<CardAction, kotlinx.serialization.json.JsonObject?>?>(null) }
    // A non-null value means ActionFormDialog is open for that action.
    val manualAction = remember(card.id) { mutableStateOf<CardAction?>(null) }
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text(card.title.ifBlank { "Could not be read" }, style = MaterialTheme.typography.titleSmall)
            // A stopped read is shown in a neutral color, not as an error.
            val failure = body?.readFailed
            // Only whether stopped is null matters here; it chooses the text color and nothing
            // else.
            val stopped = failure?.stopped
            Text(
                failure?.message?.takeIf { it.isNotBlank() } ?: "This bill could not be read.",
                color = if (stopped != null) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Every action is shown; disabled ones list their reason below.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.padding(top = 12.dp),
            ) {
                for (action in card.actions) {
                    OutlinedButton(
                        onClick = {
                            when {
                                // needsForm is checked first, so an action with both a form and a
                                // confirm block shows the form and then the confirmation, through
                                // onSubmit below.
                                action.needsForm -> manualAction.value = action
                                action.confirm != null -> pending.value = action to null
                                else -> onAct(action, null)
                            }
                        },
                        enabled = !action.disabled,
                    ) { Text(action.label) }
                }
            }
            // Only disabled actions with a non-blank reason get a line. For example, two disabled
            // actions, one with an empty reason, produce a single line.
            card.actions.filter { it.disabled && !it.disabledReason.isNullOrBlank() }.forEach { disabledAction ->
                Text(
                    "${disabledAction.label}: ${disabledAction.disabledReason}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
    // Both dismiss and submit clear manualAction first, so the form closes before any confirmation
    // dialog opens.
    manualAction.value?.let { action ->
        ActionFormDialog(
            card = card,
            action = action,
            onDismiss = { manualAction.value = null },
            onSubmit = { payload ->
                manualAction.value = null
                if (action.confirm != null) pending.value = action to payload else onAct(action, payload)
            },
        )
    }
    // pending is set only for actions with a confirm block, so the inner let normally renders.
    // Cancelling drops the stored payload.
    pending.value?.let { (action, payload) ->
        action.confirm?.let { confirmation ->
            androidx.compose.material3.AlertDialog(
                onDismissRequest = { pending.value = null },
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = { pending.value = null; onAct(action, payload) }) {
                        // A missing confirm label falls back to the action's own label, not to a
                        // fixed word.
                        Text(confirmation.confirmLabel ?: action.label)
                    }
                },
                dismissButton = {
                    androidx.compose.material3.TextButton(onClick = { pending.value = null }) {
                        // Unlike the stop dialog in ReadingRow, a missing cancel label here reads
                        // "Cancel".
                        Text(confirmation.cancelLabel ?: "Cancel")
                    }
                },
                title = { Text(confirmation.title) },
                text = confirmation.body?.let { message -> { Text(message) } },
            )
        }
    }
}
