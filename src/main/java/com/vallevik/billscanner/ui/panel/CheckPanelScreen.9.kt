package com.vallevik.billscanner.ui.panel

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.Confirm
import com.vallevik.billscanner.ui.detail.ImageRegion
import kotlinx.serialization.json.JsonObject

/** CardAction ids that are not shown as check panel buttons. */
val NOT_A_CHECK_PANEL_BUTTON = setOf(
    "correct_fields",
    "looks_right",
    "export_excel",
)

/**
 * Closes the dialog before onDismiss runs.
 */
private fun onConfirmDismissed(onDismiss: () -> Unit, confirmOpen: MutableState<Boolean>) {
    setConfirmOpen(confirmOpen, false)
    onDismiss()
}

@Composable
private fun CancelButton(confirmOpen: MutableState<Boolean>, confirm: Confirm) {
    // Cancel only closes the dialog and skips onDismiss, unlike onConfirmDismissed.
    TextButton(onClick = { setConfirmOpen(confirmOpen, false) }) {
        Text(confirm.cancelLabel ?: "Cancel")
    }
}

private fun onCardActionClicked(
    action: CardAction,
    onCardAction: (CardAction, JsonObject) -> Unit,
    pendingAction: MutableState<CardAction?>,
    pendingConfirm: MutableState<Pair<CardAction, JsonObject>?>,
    payload: JsonObject,
) {
    setPendingAction(pendingAction, null)
    // Actions with a confirm are only staged with the payload captured at click time; the stored
    // pair is what runs later, not whatever payload is current.
    if (action.confirm != null) {
        setPendingConfirm(pendingConfirm, action to payload)
    } else {
        onCardAction(action, payload)
    }
}

@Composable
private fun ConfirmButton(
    onCardAction: (CardAction, JsonObject) -> Unit,
    pendingConfirm: MutableState<Pair<CardAction, JsonObject>?>,
    action: CardAction,
    payload: JsonObject,
    confirm: Confirm,
) {
    // Without a confirm label, the button repeats the action's own label.
    TextButton(onClick = { onConfirmClicked(onCardAction, action, payload, pendingConfirm) }) { Text(confirm.confirmLabel ?: action.label) }
}

private fun onConfirmClicked(
    onCardAction: (CardAction, JsonObject) -> Unit,
    action: CardAction,
    payload: JsonObject,
    pendingConfirm: MutableState<Pair<CardAction, JsonObject>?>,
) {
    // Clearing the staged pair before running it means a second click cannot replay the same
    // action.
    setPendingConfirm(pendingConfirm, null)
    onCardAction(action, payload)
}

private fun billPagerPair(pair: State<Pair<String, String>>) = pair.value
private fun billPagerText(text: State<String>) = text.value

private fun setPayload(state: MutableState<JsonObject?>, payload: JsonObject) { state.value = payload }

private fun currentValue(state: State<out Any?>) = state.value

private fun setRegion(state: MutableState<ImageRegion?>, value: ImageRegion?) { state.value = value }

private fun setPendingAction(state: MutableState<CardAction?>, value: CardAction?) { state.value = value }

private fun setPendingConfirm(state: MutableState<Pair<CardAction, JsonObject>?>, value: Pair<CardAction, JsonObject>?) { state.value = value }
