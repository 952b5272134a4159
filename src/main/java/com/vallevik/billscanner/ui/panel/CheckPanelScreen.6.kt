package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.ui.cards.BillReadRows
import com.vallevik.billscanner.ui.cards.BillTrailRows
import com.vallevik.billscanner.ui.cards.FormField
import com.vallevik.billscanner.ui.detail.ImageRegion
import com.vallevik.billscanner.ui.edit.FiguresTone
import com.vallevik.billscanner.ui.edit.FiguresVerdict

// The FieldsColumn composable lays out the figures banner, the bill's visible
// fields, the lines editor and the trail rows in one scrolling column.
@Composable
private fun FieldsColumn(
    fields: SnapshotStateList<FormField>,
    values: SnapshotStateMap<String, String>,
    errors: Map<String, String>,
    figures: FiguresVerdict?,
    lineTemplate: List<FormField>,
    enabled: Boolean,
    regionOf: (String) -> ImageRegion?,
    onFocusRegion: (ImageRegion) -> Unit,
    modifier: Modifier = Modifier,
    trail: BillSummaryBody.Trail? = null,
) {
    // Line-item fields and hidden fields are left out of the plain field list.
    val visible = fields.filter { it.arrayGroup != "items" && !it.hidden }
    // The banner sits outside the LazyColumn, so it stays in place while the list scrolls beneath
    // it.
    Column(modifier = modifier) {
        // Figures banner, tinted by the verdict's tone.
        figures?.let { v ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = when (v.tone) {
                    FiguresTone.OK -> MaterialTheme.colorScheme.secondaryContainer
                    FiguresTone.PROBLEM -> MaterialTheme.colorScheme.errorContainer
                    // A neutral colour for stale figures, so they read as neither passing nor
                    // failing.
                    FiguresTone.STALE -> MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                Text(
                    text = v.message,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Trail rows: where the bill came from, at the top of the list.
            if (trail != null) {
                // This fixed key keeps the trail row's identity stable as fields change.
                item(key = "bill-trail") { BillTrailRows(trail) }
            }
            // Keys must be unique, since a LazyColumn throws on duplicate keys, so no two visible
            // fields may share a key, and none may equal "bill-trail" or "bill-reads".
            items(items = visible, key = { it.key }) { field ->
                val region = regionOf(field.key)
                // Tapping the label focuses the field's region in the image.
                val labelModifier = when {
                    // Labels without an image region get no click handler.
                    region != null -> Modifier.clickable { onFocusRegion(region) }
                    else -> Modifier
                }
                // A field with no entry in values shows as empty until edited.
                val text = values[field.key].orEmpty()
                when (field.inputType) {
                    // The stored value is an option id, and the label is looked up for display, so
                    // an id with no matching option shows as empty text.
                    InputType.ID_DROPDOWN -> DropdownField(
                        field = field,
                        currentText = field.options.firstOrNull { it.id == text }?.label.orEmpty(),
                        conceptHint = countryConceptHint(field.key),
                        enabled = enabled,
                        errorText = errors[field.key],
                        labelModifier = labelModifier,
                        onSelect = { id ->
                            values[field.key] = id
                            field.options.firstOrNull { it.id == id }
                                ?.also { field.searchTerm = it.label }
                        },
                    )
                    // Only option labels are shown, never the user id.
                    InputType.USER_DROPDOWN -> UserField(
                        field = field,
                        currentText = field.options.firstOrNull { it.id == text }?.label.orEmpty(),
                        enabled = enabled,
                        labelModifier = labelModifier,
                        onSelect = { id -> values[field.key] = id },
                    )
                    // Pick from suggestions; free text is still allowed.
                    InputType.MULTI_SELECT -> MultiSelectField(
                        field = field,
                        currentText = text,
                        enabled = enabled,
                        errorText = errors[field.key],
                        labelModifier = labelModifier,
                        onTextChange = { values[field.key] = it },
                    )
                    // The raw text is stored unparsed, and problems come back only through the
                    // errors map.
                    InputType.NUMBER -> OutlinedTextField(
                        value = text,
                        onValueChange = { values[field.key] = it },
                        label = { Text(field.displayName, modifier = labelModifier) },
                        supportingText = errors[field.key]?.let { { Text(it) } },
                        isError = errors[field.key] != null,
                        singleLine = true,
                        enabled = enabled,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // An error message replaces the format hint; with no error, the hint shows.
                    InputType.DATE -> OutlinedTextField(
                        value = text,
                        onValueChange = { values[field.key] = it },
                        label = { Text(field.displayName, modifier = labelModifier) },
                        supportingText = errors[field.key]?.let { { Text(it) } }
                            ?: { Text("YYYY-MM-DD") },
                        isError = errors[field.key] != null,
                        singleLine = true,
                        enabled = enabled,
                        // A number pad can't type "/" or "-", so dates use
                        // the plain keyboard.
                        keyboardOptions = KeyboardOptions.Default,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Not single-line, so a note grows as more lines are typed.
                    InputType.NOTE -> OutlinedTextField(
                        value = text,
                        onValueChange = { values[field.key] = it },
                        label = { Text(field.displayName, modifier = labelModifier) },
                        supportingText = errors[field.key]?.let { { Text(it) } },
                        isError = errors[field.key] != null,
                        minLines = 1,
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // Line items, edited in place by the lines editor.
            if (lineTemplate.isNotEmpty()) {
                // The divider and lines section have no keys, so they are tracked by position.
                item { HorizontalDivider() }
                // Receives the full fields list rather than the visible one, because the "items"
                // fields it edits were filtered out of the plain list.
                item { LinesSection(fields, values, lineTemplate, enabled) }
            }

            // Read rows: the panel's last rows, below the lines editor.
            if (trail != null) {
                // Built from the same trail as the top row, but keyed on its own so the two items
                // stay distinct.
                item(key = "bill-reads") { BillReadRows(trail) }
            }
        }
    }
}
