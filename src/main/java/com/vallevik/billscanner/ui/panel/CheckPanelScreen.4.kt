package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.cards.buildPayload
import com.vallevik.billscanner.ui.detail.ImageRegion
import com.vallevik.billscanner.ui.edit.FiguresVerdict
import kotlinx.serialization.json.JsonObject

private fun showingErrors(state: MutableState<Boolean>): Boolean = state.value

private fun setShowErrors(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentRegion(state: MutableState<ImageRegion?>): ImageRegion? = state.value

// Looks up the photo region the reader recorded for a field, if any.
internal fun regionOf(body: BillSummaryBody?, field: String): ImageRegion? {
    // Yields null when there is no body, no region map, or no region for this field.
    val r = body?.fieldRegions?.get(field) ?: return null
    return ImageRegion(r.x.toFloat(), r.y.toFloat(), r.w.toFloat(), r.h.toFloat())
}

// Wide screens place the photo beside the fields; narrow ones stack it above them.
@Composable
private fun BoxWithConstraintsScope.checkPanelBoxContent(
    field: String,
    body: BillSummaryBody?,
    errors: Map<String, Any?>,
    readOnly: Boolean,
    values: SnapshotStateList<Any?>,
    edits: SnapshotStateMap<String, Any?>,
    verdict: FiguresVerdict,
    lines: List<LineItem>,
    region: MutableState<ImageRegion?>,
    photo: State<Any?>,
    showErrors: MutableState<Boolean>,
) {
    // At 600dp or wider the photo and fields split the width 1:1.
    if (maxWidth >= 600.dp) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Photo(
                photoImage(photo),
                field,
                Modifier.weight(1f).fillMaxHeight(),
                currentRegion(region),
                body?.readBy,
                interactive = true,
            )
            VerticalDivider(Modifier.fillMaxHeight())
            FieldsColumn(
                values,
                edits,
                errors.takeIf { showingErrors(showErrors) } ?: emptyMap(),
                verdict,
                lines,
                trail = body?.trail,
                editable = !readOnly,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                onFieldSelect = { regionOf(body, it) },
                onRegionPick = { r ->
                    setRegion(region, r)
                },
            )
        }
    } else {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Photo(
                photoImage(photo),
                field,
                Modifier.fillMaxWidth().weight(0.42f),
                currentRegion(region),
                body?.readBy,
                interactive = true,
            )
            HorizontalDivider()
            FieldsColumn(
                values,
                edits,
                errors.takeIf { showingErrors(showErrors) } ?: emptyMap(),
                verdict,
                lines,
                trail = body?.trail,
                editable = !readOnly,
                modifier = Modifier.fillMaxWidth().weight(0.58f),
                onFieldSelect = { regionOf(body, it) },
                onRegionPick = { r ->
                    setRegion(region, r)
                },
            )
        }
    }
}

private fun pendingPayload(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun onActionClick(
    errors: Map<String, Any?>,
    values: SnapshotStateList<Any?>,
    edits: SnapshotStateMap<String, Any?>,
    action: CardAction?,
    onAction: (CardAction, JsonObject) -> Unit,
    showErrors: MutableState<Boolean>,
    confirm: MutableState<JsonObject?>,
) {
    // Any error blocks the action; the first blocked attempt only turns on error display, and
    // nothing is sent.
    if (errors.isNotEmpty()) {
        setShowErrors(showErrors, true)
        return
    }

    // The payload is built only once validation passes, from the current values and the user's
    // edits.
    val body = buildPayload(values, edits)
    // Actions that ask for confirmation park the payload in confirm instead of sending it;
    // onConfirm sends it later.
    if (action?.confirm != null) {
        setJson(confirm, body)
    } else {
        onAction(action!!, body)
    }
}

/**
 * Secondary and tertiary actions skip validation and confirmation and always send an empty JSON
 * object.
 */
private fun onSecondary(onAction: (CardAction, JsonObject) -> Unit, action: CardAction?) {
    onAction(action!!, JsonObject(emptyMap()))
}

private fun onTertiary(onAction: (CardAction, JsonObject) -> Unit, action: CardAction?) {
    onAction(action!!, JsonObject(emptyMap()))
}

private fun onConfirm(
    onAction: (CardAction, JsonObject) -> Unit,
    action: CardAction,
    body: JsonObject,
    confirm: MutableState<JsonObject?>,
) {
    // The parked payload is cleared before the action is sent, so no payload stays pending after
    // dispatch.
    setJson(confirm, null)
    onAction(action, body)
}
