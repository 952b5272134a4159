/*
 * Shows a correction screen for one card action: the bill's source image in a fixed zoomable box,
 * an editable form built from the action's input schema, a line on the card's figures, and Cancel
 * and Save buttons. The fields, their starting values and the live value map are rebuilt whenever
 * the card id, its updatedAt or the action id changes, so a refreshed card discards unsaved edits.
 * Each recomposition validates the current values. Save then does one of three things: it reveals
 * the errors, holds a payload for a confirmation dialog when the action has a confirm step, or
 * hands the payload straight to onSave. EditableField wraps FormEditor for a single field, and
 * FiguresLine colours the verdict by its tone.
 */
package com.vallevik.billscanner.ui.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.ActionConfirmDialog
import com.vallevik.billscanner.ui.cards.FormEditor
import com.vallevik.billscanner.ui.cards.FormField
import com.vallevik.billscanner.ui.cards.buildPayload
import com.vallevik.billscanner.ui.cards.formFieldsOf
import com.vallevik.billscanner.ui.cards.initialValues
import com.vallevik.billscanner.ui.cards.validate
import com.vallevik.billscanner.ui.detail.ZoomableImage
import com.vallevik.billscanner.ui.panel.PhotoLoading

import kotlinx.serialization.json.JsonObject

/**
 * "Correct" — the bill's source page in a fixed box at the top, the action's form fields in a
 * scrolling list beneath it, with a line on how the figures stand and a save/cancel bar.
 */
@Composable
fun EditWithSourceScreen(
    card: Card,
    action: CardAction,
    onCancel: () -> Unit,
    onSave: (JsonObject) -> Unit,
    busy: Boolean = false
) {
    val container = appContainer()
    // Keyed on card.updatedAt as well as the ids, so a newer version of the same card rebuilds the
    // field list.
    val fields = remember(card.id, card.updatedAt, action.id) {
        formFieldsOf(action.inputSchema, card)
    }
    val initial = remember(card.id, card.updatedAt, action.id) {
        initialValues(fields)
    }
    // A snapshot state map, so each write from onChange recomposes the screen. It is seeded from
    // initial and reset on the same keys as the fields.
    val values = remember(card.id, card.updatedAt, action.id) {
        mutableStateMapOf<String, String>().apply { putAll(initial) }
    }
    // Errors stay hidden until the first Save that fails validation. After that they track the
    // live values, because errors is recomputed on every pass.
    var showErrors by remember { mutableStateOf(false) }
    // Holds the built payload while the confirm dialog is open. A null value means no dialog is
    // shown.
    var pending by remember { mutableStateOf<JsonObject?>(null) }

    // Runs on every recomposition, so the map always matches the current values. Save and the
    // error banner both read this same result.
    val errors = validate(fields, values)

    // The action's own image, else the card's first image source, else its first source of any kind.
    val imageUrl = action.sourceImageUrl
        ?: card.sourceLinks.firstOrNull { it.isImage() }?.url
        ?: card.sourceLinks.firstOrNull()?.url
    // PhotoLoading until looked up; a failed load becomes null, so the box shows its fallback text
    // instead of crashing. A change of URL reloads the image.
    val image by produceState<Any?>(PhotoLoading, imageUrl) {
        // A null URL yields null without calling imageModel, which the box then reports as a card
        // with no page.
        value = imageUrl?.let {
            runCatching { container.aoa.current().imageModel(it) }.getOrNull()
        }
    }

    // The verdict is told whether the user has changed any field from its initial value.
    val verdict = remember(card.id, card.updatedAt, values.toMap()) {
        // A key missing from initial counts as empty, and an empty map is never dirty. The
        // comparison is on text, so changing "12.50" to "12.5" counts as a change.
        val dirty = values.isNotEmpty() && values.any { (key, now) -> initial[key].orEmpty() != now }
        figuresVerdict(card, dirty)
    }

    Scaffold(
        topBar = { BackTopBar(action.label.ifBlank { "Correct" }, onCancel) },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onCancel,
                        enabled = !busy,
                        modifier = Modifier.weight(1f)
                    ) { Text("Cancel") }
                    Button(
                        onClick = {
                            when {
                                // A failing form only reveals its errors. No payload is built, and
                                // the confirm dialog never opens.
                                errors.isNotEmpty() -> showErrors = true
                                // The payload is fixed at the moment of the click, and the dialog
                                // later saves exactly this object.
                                action.confirm != null -> pending = buildPayload(fields, values)
                                else -> onSave(buildPayload(fields, values))
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f)
                    ) {
                        // While busy, both buttons are disabled and the Save label is replaced by
                        // a small spinner.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(18.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text("Save")
                        }
                    }
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Box(
                modifier = Modifier.fillMaxWidth().height(260.dp),
                contentAlignment = Alignment.Center
            ) {
                val source = image
                // PhotoLoading is compared by identity, as a sentinel kept apart from any real
                // image model.
                if (source != null && source !== PhotoLoading) {
                    ZoomableImage(
                        model = source,
                        contentDescription = "The bill",
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Text(
                        text = when {
                            // Order matters: loading is checked first, then a missing URL.
                            // Otherwise a URL existed but the lookup gave null.
                            source === PhotoLoading -> "Loading the page…"
                            imageUrl == null -> "This card carries no page to show."
                            else -> "The page could not be fetched."
                        },
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            HorizontalDivider()

            // A null verdict shows no line at all.
            verdict?.let { FiguresLine(it) }

            // The banner needs both conditions, so it disappears as soon as the last error is
            // fixed, even though showErrors stays true.
            if (showErrors && errors.isNotEmpty()) {
                Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "Fix ${if (errors.size == 1) "the highlighted field" else "the ${errors.size} highlighted fields"} before this can be saved.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Hidden fields are left out of the list only. They remain in fields, so validate
                // and buildPayload still see them. Keying rows by field key keeps each row's state
                // attached to its field across recompositions.
                items(fields.filter { !it.hidden }, key = { it.key }) { field ->
                    EditableField(
                        field = field,
                        value = values[field.key].orEmpty(),
                        error = if (showErrors) errors[field.key] else null,
                        onChange = { values[field.key] = it },
                        enabled = !busy
                    )
                }
            }
        }
    }

    // Both dismiss and confirm clear pending first, which closes the dialog. Confirm then passes
    // the held payload to onSave.
    pending?.let { payload ->
        ActionConfirmDialog(
            action = action,
            onDismiss = { pending = null },
            onConfirm = {
                pending = null
                onSave(payload)
            }
        )
    }
}

/**
 * One form field edited through [FormEditor], with a marker above it when the agent was
 * unsure of its value.
 */
@Composable
internal fun EditableField(
    field: FormField,
    value: String,
    error: String?,
    onChange: (String) -> Unit,
    enabled: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The marker only adds a label above the field; the editor below is the same either way.
        if (field.lowConfidence) {
            Text(
                text = "The agent was unsure of this",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error
            )
        }
        // FormEditor gets a one-entry list and one-entry maps, so each field has its own editor.
        // The key argument of FormEditor's onChange is dropped because only this field can report
        // a change.
        FormEditor(
            fields = listOf(field),
            values = mapOf(field.key to value),
            errors = if (error != null) mapOf(field.key to error) else emptyMap(),
            onChange = { _, it -> onChange(it) },
            enabled = enabled
        )
    }
}

@Composable
private fun FiguresLine(verdict: FiguresVerdict) {
    // The when over the three tones picks only the background. The text colour is left to Surface,
    // which derives the content colour from its background.
    val background = when (verdict.tone) {
        FiguresTone.OK -> MaterialTheme.colorScheme.secondaryContainer
        FiguresTone.STALE -> MaterialTheme.colorScheme.surfaceVariant
        FiguresTone.PROBLEM -> MaterialTheme.colorScheme.errorContainer
    }
    Surface(color = background, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = verdict.message,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
