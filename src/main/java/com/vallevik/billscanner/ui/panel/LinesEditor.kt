/*
 * Turns the bill-row part of a JSON schema into column templates and edits rows that are stored as
 * flat FormFields tagged with arrayGroup "items" and an arrayIndex. Their values sit in a shared
 * map keyed by each field's key. itemColumnTemplate builds one row's columns. addLine, removeLine
 * and swapLines change the shared list and map directly. LinesSection draws one LineRow per index
 * and wires its buttons to those functions. Every row count comes from rowCount, the highest item
 * index plus one, so the code expects indices to run densely from zero, which addLine and
 * removeLine maintain.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.ui.cards.FieldKind
import com.vallevik.billscanner.ui.cards.FormEditor
import com.vallevik.billscanner.ui.cards.FormField
import com.vallevik.billscanner.ui.cards.choicesOf
import com.vallevik.billscanner.ui.cards.codeLabels
import com.vallevik.billscanner.ui.cards.englishFirst

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Editor for the repeating bill rows (`items`). Each row shows its columns
 * with Move-up / Move-down / Remove buttons; an Add-line button appends a row.
 */

/**
 * Builds an empty row's FormFields from the schema's
 * `properties.items.items.properties`.
 */
fun itemColumnTemplate(schema: JsonObject?, card: Card? = null): List<FormField> {
    // A missing or non-object level anywhere on this path yields an empty template, so Add line
    // then adds no fields.
    val properties = (schema?.get("properties") as? JsonObject) ?: return emptyList()
    val itemsSchema = (properties["items"] as? JsonObject) ?: return emptyList()
    val rowSchema = (itemsSchema["items"] as? JsonObject) ?: return emptyList()
    val rowProperties = (rowSchema["properties"] as? JsonObject) ?: return emptyList()

    // Labels for coded choices, used by the row's dropdowns.
    val codeLabels = codeLabels(card)
    return buildList {
        for ((name, raw) in englishFirst(rowProperties.entries)) {
            // A property whose spec is not an object becomes an empty spec, so it ends up as a
            // TEXT field labelled from its name.
            val spec = raw as? JsonObject ?: JsonObject(emptyMap())
            // `type` may be a string or an array like ["string","null"];
            // the real scalar type is the first non-null member.
            val typeStr = (spec["type"] as? JsonPrimitive)?.content
            val typeList = (spec["type"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.content
            }
            // A plain string type wins. For ["null","number"] the array yields "number". With
            // neither form, primaryType is null, and the field can only become SELECT, MONEY or
            // TEXT.
            val primaryType = typeStr ?: typeList?.firstOrNull { it != "null" }
            val choices = choicesOf(spec, codeLabels)
            val pattern = (spec["pattern"] as? JsonPrimitive)?.content
            // Branch order matters. Choices beat the declared type, so an integer with options
            // becomes SELECT. The money test only applies to non-numeric types, so a string with
            // pattern "^[0-9]+\.[0-9]{1,2}$" becomes MONEY.
            val kind = when {
                choices.options.isNotEmpty() -> FieldKind.SELECT
                primaryType == "boolean" -> FieldKind.BOOLEAN
                primaryType == "number" || primaryType == "integer" -> FieldKind.NUMBER
                pattern != null && pattern.contains("[0-9]{1,2}") -> FieldKind.MONEY
                else -> FieldKind.TEXT
            }
            // Without a title, "unit_price" is labelled "Unit price". numeric follows the schema
            // type even when the kind is SELECT.
            add(FormField(
                name = name,
                label = (spec["title"] as? JsonPrimitive)?.content
                    ?: name.replace('_', ' ').replaceFirstChar { it.uppercase() },
                kind = kind,
                options = choices.options,
                nullable = choices.nullable,
                verbatim = name == "name_as_written",
                numeric = primaryType == "number" || primaryType == "integer",
                readOnly = name == "line_no",
            ))
        }
    }
}

/** Add a new empty row for every field in [template]. */
fun addLine(
    fields: SnapshotStateList<FormField>,
    values: SnapshotStateMap<String, String>,
    template: List<FormField>,
) {
    // The new row takes the index after the highest one, so with rows 0..2 present it becomes row
    // 3. Each template field is copied, so the template list is left unchanged.
    val rowIndex = rowCount(fields)
    for (tpl in template) {
        val f = tpl.copy(arrayGroup = "items", arrayIndex = rowIndex)
        fields.add(f)
        // Booleans start as "false" and every other kind starts as empty text.
        values[f.key] = if (f.kind == FieldKind.BOOLEAN) "false" else ""
    }
}

/**
 * Delete [index]'s row: drop all row FormFields + values and rebuild the
 * remaining rows re-indexed densely. Operates on the parent's snapshot state
 * directly so the panel updates right away.
 */
fun removeLine(
    fields: SnapshotStateList<FormField>,
    values: SnapshotStateMap<String, String>,
    template: List<FormField>,
    index: Int,
) {
    // The surviving rows are captured before anything is removed, because the next steps clear the
    // very fields and values being read.
    val count = rowCount(fields)
    // Preserve every row except [index], re-indexed densely, then rebuild.
    val keep = (0 until count).filter { it != index }
    // Each kept row becomes a map from column name to its old field and current value. For rows
    // 0,1,2 with index 1 removed, keep is [0,2], and old row 2 is later written back as row 1.
    val rows = keep.map { old ->
        template.associate { tpl ->
            val cur = fields.first {
                // Every kept row must hold a field for each template name, otherwise first throws
                // NoSuchElementException.
                it.arrayGroup == "items" && it.arrayIndex == old && it.name == tpl.name
            }
            tpl.name to (cur to (values[cur.key] ?: ""))
        }
    }
    // Drop all item fields/values and re-add the surviving rows re-indexed.
    fields.removeAll { it.arrayGroup == "items" }
    // Values are cleared by key prefix, so every item field's key is expected to start with
    // "items[". The keys are filtered into a list first, so the map is not modified while it is
    // being iterated.
    values.keys.filter { it.startsWith("items[") }.forEach { values.remove(it) }
    rows.forEachIndexed { newIndex, row ->
        for (tpl in template) {
            val (cur, value) = row.getValue(tpl.name)
            // Copying the old field rather than the template keeps its own settings, such as
            // hidden or initial, and only the index changes.
            val f = cur.copy(arrayGroup = "items", arrayIndex = newIndex)
            fields.add(f)
            values[f.key] = value
        }
    }
}

/** Swap two rows' values in place (no field re-creation, just text). */
fun swapLines(
    fields: List<FormField>,
    values: SnapshotStateMap<String, String>,
    a: Int,
    b: Int,
) {
    // Only values move. The FormField objects, including their initial text, stay at their
    // indices.
    val aFields = fields.filter { it.arrayGroup == "items" && it.arrayIndex == a }
    val bFields = fields.filter { it.arrayGroup == "items" && it.arrayIndex == b }
    aFields.forEach { af ->
        val bf = bFields.firstOrNull { it.name == af.name } ?: return@forEach
        val av = values[af.key] ?: ""
        val bv = values[bf.key] ?: ""
        values[af.key] = bv
        values[bf.key] = av
    }
}

@Composable
fun LinesSection(
    fields: SnapshotStateList<FormField>,
    values: SnapshotStateMap<String, String>,
    template: List<FormField>,
    enabled: Boolean,
) {
    // Reading the snapshot list during composition means that adding, removing or re-indexing rows
    // recomposes this section.
    val rowCount = rowCount(fields)
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {

        for (rowIndex in 0 until rowCount) {
            // Only this row's visible columns are shown.
            val rowFields = fields.filter {
                it.arrayGroup == "items" && it.arrayIndex == rowIndex && !it.hidden
            }
            // Each row's callbacks capture this rowIndex. Move-up on row 0 and Move-down on the
            // last row are disabled in LineRow, so a swap partner always exists.
            LineRow(
                rowFields = rowFields,
                values = values,
                rowIndex = rowIndex,
                totalRows = rowCount,
                enabled = enabled,
                onRemove = {
                    removeLine(fields, values, template, rowIndex)
                },
                onMoveUp = { swapLines(fields, values, rowIndex, rowIndex - 1) },
                onMoveDown = { swapLines(fields, values, rowIndex, rowIndex + 1) },
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        }

        // New rows use the same template, so all added rows share one column set.
        TextButton(onClick = {
            addLine(fields, values, template)
        }, enabled = enabled) {
            Text("Add line")
        }
    }
}

/**
 * One bill-row card: a header strip carrying the row number + Move-up /
 * Move-down / Remove, then the row's columns stacked beneath it.
 */
@Composable
private fun LineRow(
    rowFields: List<FormField>,
    values: SnapshotStateMap<String, String>,
    rowIndex: Int,
    totalRows: Int,
    enabled: Boolean,
    onRemove: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Line ${rowIndex + 1}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
            )
            // Disabling at row 0 keeps swapLines from being called with index -1.
            IconButton(onClick = onMoveUp, enabled = enabled && rowIndex > 0) {
                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Move up")
            }
            // With totalRows 3, Move-down is enabled only on indices 0 and 1.
            IconButton(onClick = onMoveDown, enabled = enabled && rowIndex < totalRows - 1) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Move down")
            }
            IconButton(onClick = onRemove, enabled = enabled) {
                Icon(Icons.Filled.Delete, contentDescription = "Remove line")
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Hide the name_as_written column when it would just duplicate
            // name_english -- i.e. blank or an exact echo of it.
            val englishText = rowFields.firstOrNull { it.name == "name_english" }
                ?.initial?.trim()
            // The test uses each field's initial text, not the edited value in values. For
            // example, an initial "Milk" next to an English initial of "Milk " is equal after
            // trimming, so the column is hidden.
            val columns = rowFields.filterNot { f ->
                f.name == "name_as_written" && run {
                    val aw = (f.initial ?: "").trim()
                    aw.isEmpty() || aw == englishText
                }
            }
            for (field in columns) {
                // Each column gets its own FormEditor with a one-entry map. onChange ignores the
                // reported key and writes the new text straight into the shared values map under
                // this field's key.
                FormEditor(
                    fields = listOf(field),
                    values = mapOf(field.key to (values[field.key] ?: "")),
                    errors = emptyMap(),
                    onChange = { _, newValue -> values[field.key] = newValue },
                    enabled = enabled,
                )
            }
        }
    }
}

/** Count distinct item-array row indices present in [fields]. */
private fun rowCount(fields: List<FormField>): Int {
    // Returns the highest item index plus one, not a count of distinct indices. Indices 0 and 2
    // give 3, no item fields give 0, and an item field with a null index is treated as -1.
    var maxIndex = -1
    fields.asSequence()
        .filter { it.arrayGroup == "items" }
        .forEach { if ((it.arrayIndex ?: -1) > maxIndex) maxIndex = it.arrayIndex ?: -1 }
    return maxIndex + 1
}
