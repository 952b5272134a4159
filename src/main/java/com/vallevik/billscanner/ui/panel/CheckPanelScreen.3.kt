package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.FormField
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.formFieldsOf
import com.vallevik.billscanner.ui.cards.initialValues
import com.vallevik.billscanner.ui.cards.validate
import com.vallevik.billscanner.ui.edit.figuresVerdict
import kotlinx.serialization.json.JsonObject

// Action ids that never get a secondary button on the check panel.
private val NOT_A_CHECK_PANEL_BUTTON = setOf("correct_fields", "looks_right", "export_excel")

@Composable
fun CheckPanelPage(
    card: Card,
    busyActionId: String?,
    onAct: (CardAction, JsonObject?) -> Unit,
) {
    val container = appContainer()
    // Any action in flight disables the panel.
    val busy = busyActionId != null
    // The panel's fixed actions, matched by id; `correct_fields` stands in when there is
    // no `looks_right`.
    val lookRight = card.actions.firstOrNull { it.id == "looks_right" }
        ?: card.actions.firstOrNull { it.id == "correct_fields" }
    val delete = card.actions.firstOrNull { it.id == "delete" }
    val rescan = card.actions.firstOrNull { it.id == "rescan" }
    // Every other action gets a button, except the fixed ones and NOT_A_CHECK_PANEL_BUTTON.
    val secondary = card.actions.filter {
        // Compared by equality, so whichever action stands in as lookRight is left out too.
        it != lookRight && it != delete && it != rescan && it.id !in NOT_A_CHECK_PANEL_BUTTON
    }
    // Keyed on id + updatedAt so the body, column template and form rebuild from the latest card.
    val body = remember(card.id, card.updatedAt) { bodyOrNull(card, BillSummaryBody.serializer()) }
    // Column template for the item lines.
    val itemColumns = remember(card.id, card.updatedAt) { itemColumnTemplate(lookRight?.inputSchema, card) }
    val fields = remember(card.id, card.updatedAt) {
        val built = formFieldsOf(lookRight?.inputSchema, card)
        // Overlay the body's per-field confidence and warnings on fields outside an array group.
        val enriched = if (body == null) built else built.map { f ->
            if (f.arrayGroup != null) {
                // Array-group fields keep the confidence and warning they were built with.
                f
            } else {
                // Body confidence wins when present. The warning is always taken from the body, so
                // a field's own warning becomes null when the body has none.
                val conf = body.fieldConfidence[f.name] ?: f.confidence
                f.copy(confidence = conf, warning = body.fieldWarnings[f.name])
            }
        }
        mutableStateListOf<FormField>().apply { addAll(enriched) }
    }
    val baseline = remember(card.id, card.updatedAt) { initialValues(fields) }

    // Live field drafts, seeded from the baseline.
    val values = remember(card.id, card.updatedAt) {
        // Rebuilt on each card update, so unsaved drafts are replaced by the new card's values.
        mutableStateMapOf<String, String>().apply { putAll(baseline) }
    }

    // Keyed on card.id only, so once errors are shown they stay shown when the same card is
    // refreshed.
    val showErrors = remember(card.id) { mutableStateOf(false) }

    val errors = validate(fields, values)

    // Keyed on a snapshot copy of the drafts, so the verdict recomputes on every edit. A field
    // with no baseline entry counts as "" when deciding if the form is dirty.
    val cross = remember(card.id, card.updatedAt, values.toMap()) {
        val dirty = values.any { entry -> (baseline[entry.key] ?: "") != entry.value }
        figuresVerdict(card, dirty)
    }

    // Prefers the action's own image, then the first image link, then any first link.
    val sourceImage = lookRight?.sourceImageUrl
        ?: card.sourceLinks.firstOrNull { it.isImage() }?.url
        ?: card.sourceLinks.firstOrNull()?.url

    // Reloads whenever sourceImage changes; a failed lookup leaves the model null instead of
    // throwing.
    val imageModel = produceState<Any?>(initialValue = null, key1 = sourceImage) {
        value = sourceImage?.let { remote ->
            runCatching { container.aoa.current().imageModel(remote) }.getOrNull()
        }
    }

    val zoomTarget = remember(card.id) { mutableStateOf<Any?>(null) }

    Column(modifier = Modifier.fillMaxSize()) {
        // Body fills the space above the bottom bar.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            CheckPanelContent(
                sourceImage,
                body,
                errors,
                busy,
                fields,
                values,
                cross,
                itemColumns,
                zoomTarget,
                imageModel,
                showErrors,
                this,
            )
        }

        // Payload waiting for the user's confirmation, if any.
        val confirmState = remember(card.id) { mutableStateOf<JsonObject?>(null) }

        // Keyed on everything the lambda captures, so it never acts on stale errors or values.
        val tapLooksRight = remember(errors, showErrors, fields, values, lookRight, confirmState, onAct) {
            { lookRightAction(errors, fields, values, lookRight, onAct, showErrors, confirmState) }
        }
        val tapDelete = remember(onAct, delete) { { deleteAction(onAct, delete) } }
        val tapRescan = remember(onAct, rescan) { { rescanAction(onAct, rescan) } }

        // Fixed bottom bar
        CheckPanelBottomBar(
            lookRight,
            delete,
            rescan,
            busy,
            tapLooksRight,
            tapDelete,
            tapRescan,
            card,
            secondary,
            onAct,
        )

        // Confirmation dialog
        confirmState.value?.let { payload ->
            if (lookRight != null) {
                // The dialog appears only when the action defines a confirm; a pending payload is
                // otherwise not shown.
                lookRight.confirm?.let { destructive ->
                    AlertDialog(
                        onDismissRequest = { confirmState.value = null },
                        confirmButton = {
                            TextButton(onClick = { confirmAction(onAct, lookRight, payload, confirmState) }) {
                                Text(destructive.confirmLabel ?: lookRight.label)
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { confirmState.value = null }) {
                                Text(destructive.cancelLabel ?: "Cancel")
                            }
                        },
                        title = { Text(destructive.title) },
                        text = destructive.body?.let { copy -> { Text(copy) } },
                    )
                }
            }
        }
    }
}
