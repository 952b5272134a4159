package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Renders a form's fields as editable controls.
 *
 * Each field becomes a label plus exactly one control, chosen by its declared [FormField.kind].
 * The state is the caller's — pass the current [values] and an [onChange]. Checklists and
 * multiselects carry their selected values as one string joined by U+001F.
 *
 * Hidden fields are skipped; there is no control to draw and [onChange] never fires for them.
 *
 * @param fields the fields, in declaration order.
 * @param values the current value for every field key (missing keys are treated as empty).
 * @param errors per-field error message keyed by field key; an entry renders as the field's
 *   supporting text over an error state.
 * @param onChange called with `(key, newValue)` on every edit.
 * @param enabled false disables every control.
 * @param modifier modifier for the surrounding column.
 */
@Composable
fun FormEditor(
    fields: List<FormField>,
    values: Map<String, String>,
    errors: Map<String, String>,
    onChange: (key: String, value: String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        for (field in fields) {
            // Hidden fields are skipped before any value lookup, so their stored values pass
            // through untouched and they add no spacing.
            if (field.hidden) continue
            // A key absent from values is edited as "", and the first edit creates it through
            // onChange.
            val value = values[field.key].orEmpty()
            val error = errors[field.key]
            // Memoized per (onChange, field) so recompositions hand the control the same lambda.
            val emit = remember(onChange, field) { { v: String -> onChange(field.key, v) } }
            // Each control receives a single-argument callback. The field key is bound here, so
            // controls never see keys.
            FormFieldEditor(field, value, error, emit, enabled)
        }
    }
}

/**
 * Opt-in needed for FlowRow in the multiselect branch.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FormFieldEditor(
    field: FormField,
    value: String,
    error: String?,
    onChange: (String) -> Unit,
    enabled: Boolean,
) {
    // Tip shown under the control: the error if there is one, otherwise the field's help text.
    val support: (@Composable () -> Unit)? = when {
        // An error replaces the help text rather than stacking with it. Null or blank help gives
        // no supporting slot at all.
        error != null -> ({ Text(error) })
        !field.help.isNullOrBlank() -> ({ Text(field.help) })
        else -> null
    }
    when (field.kind) {
        // Only the exact string "true" counts as on. "", "false" and "TRUE" all show off, and the
        // first flip writes "true".
        FieldKind.BOOLEAN -> {
            // The label and help text on the left, the switch alone on the right.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets a long label or help text wrap instead of pushing the switch off
                // the row.
                Column(Modifier.weight(1f)) {
                    Text(field.label, style = MaterialTheme.typography.bodyLarge)
                    if (field.help != null) {
                        Text(
                            field.help,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (error != null) {
                        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Checked == stored "true"; flipping writes "true"/"false".
                Switch(
                    checked = value == "true",
                    onCheckedChange = { onChange(it.toString()) },
                    enabled = enabled,
                )
            }
        }

        // Closed-vocabulary picker as a dropdown (or a searchable dialog for many options).
        FieldKind.SELECT -> SelectField(field, value, error, support, onChange, enabled)

        // Set-valued: toggleable chips. The selected values are stored as one string joined by
        // U+001F.
        FieldKind.MULTISELECT -> Column(Modifier.fillMaxWidth()) {
            Text(fieldLabel(field), style = MaterialTheme.typography.labelLarge)
            // Selection order is kept, and a newly picked value is appended at the end rather than
            // sorted into the declared order. With {"b"} selected, tapping "a" emits "b" + U+001F
            // + "a". Stored values that are not among the options survive a toggle.
            val sel = value.split(MULTI_SEPARATOR).filter { it.isNotEmpty() }.toSet()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (opt in field.options) {
                    FilterChip(
                        selected = opt.value in sel,
                        onClick = {
                            val next = if (opt.value in sel) sel - opt.value else sel + opt.value
                            onChange(next.joinToString(MULTI_SEPARATOR))
                        },
                        label = { Text(opt.label) },
                        enabled = enabled,
                    )
                }
            }
            // Chips have no supporting-text slot, so the error is drawn as a separate line in the
            // error colour.
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Set-valued: one tappable checkbox row per option. The selected values are stored as one
        // string joined by U+001F, re-emitted in the options' declared order. An option `group`
        // starts a section header whenever it differs from the previous option's group.
        FieldKind.CHECKLIST -> Column(Modifier.fillMaxWidth()) {
            Text(fieldLabel(field), style = MaterialTheme.typography.labelLarge)
            // Splitting "" yields [""], and the empty filter turns it into an empty set, so an
            // unset checklist has nothing checked.
            val sel = value.split(MULTI_SEPARATOR).filter { it.isNotEmpty() }.toSet()
            for ((i, opt) in field.options.withIndex()) {
                // The header is compared only with the previous option. getOrNull(-1) is null, so
                // a grouped first option always gets a header. Groups that are not contiguous
                // repeat their header: groups A, A, B, A give headers A, B, A.
                if (opt.group != null && opt.group != field.options.getOrNull(i - 1)?.group) {
                    Text(
                        opt.group,
                        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Unlike the multiselect, the emitted string keeps only values that are declared
                // options, in declared order. A stored value not among the options is dropped on
                // the next toggle.
                val checked = opt.value in sel
                // Memoized like the FormEditor-level emit: one stable toggle per row.
                val emit = remember(checked, sel, opt, onChange, field) {
                    { _: Boolean ->
                        val next = if (checked) sel - opt.value else sel + opt.value
                        // Re-emit in the options' declared order.
                        onChange(
                            field.options.map { o -> o.value }
                                .filter { o -> o in next }
                                .joinToString(MULTI_SEPARATOR),
                        )
                    }
                }
                // The 48dp minimum keeps each row a full-size touch target even when the label is
                // one short line.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        // One toggle with checkbox role on the whole row; the test tag carries
                        // `checklist-<field>-<value>`.
                        .toggleable(
                            value = checked,
                            enabled = enabled,
                            role = Role.Checkbox,
                            onValueChange = emit,
                        )
                        .testTag("checklist-${field.name}-${opt.value}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Purely visual — interaction lives entirely on the row's Modifier.toggleable.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null,
                        enabled = enabled,
                    )
                    Text(
                        opt.label,
                        modifier = Modifier.padding(start = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }

        else -> {
            // Keyboard and decoration per kind.
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                readOnly = field.readOnly,
                singleLine = field.kind != FieldKind.TEXTAREA,
                // A textarea is multi-line with a minimum of 3 lines.
                minLines = if (field.kind == FieldKind.TEXTAREA) 3 else 1,
                // Secondary fields use smaller text.
                textStyle = if (field.secondary) {
                    MaterialTheme.typography.bodySmall
                } else {
                    LocalTextStyle.current
                },
                label = {
                    Text(
                        fieldLabel(field),
                        style = if (field.secondary) {
                            MaterialTheme.typography.labelSmall
                        } else {
                            LocalTextStyle.current
                        },
                    )
                },
                // DATE hints the YYYY-MM-DD shape unless a placeholder is set; MONEY prefixes
                // the currency.
                placeholder = placeholderOf(field)?.let { text -> ({ Text(text) }) },
                prefix = field.currency
                    ?.takeIf { field.kind == FieldKind.MONEY }
                    ?.let { currency -> ({ Text("$currency ") }) },
                isError = error != null,
                supportingText = support,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardOf(field.kind), autoCorrectEnabled = !field.verbatim),
            )
        }
    }
}

/**
 * A closed-vocabulary picker — a read-only field that opens a menu listing the options, or a
 * searchable dialog when there are many. For nullable fields the list leads with a "None" entry
 * whose value is "".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectField(
    field: FormField,
    value: String,
    error: String?,
    support: (@Composable () -> Unit)?,
    onChange: (String) -> Unit,
    enabled: Boolean,
) {
    // For nullable fields, choosing "None" emits "", which is the same value a missing key reads
    // as.
    val options = if (field.nullable) listOf(FormOption(value = "", label = NONE_LABEL)) + field.options
    else field.options
    // A value that matches no option is shown raw, so stale or unknown stored values stay visible
    // rather than blank.
    val currentLabel = options.firstOrNull { it.value == value }?.label ?: value
    // The current label splits into its display text and an optional suffix; the suffix shows as
    // supporting text when no other supporting text is given.
    val (displayLabel, statusSuffix) = splitChoiceLabel(currentLabel)
    // Supporting text from the caller (the error, or failing that the help) wins. The label's
    // suffix appears only when neither is present.
    val tintedSupport: (@Composable () -> Unit)? = support
        ?: statusSuffix?.let { suffix -> { Text(suffix) } }
    // The threshold counts field.options only, so the leading "None" entry never tips a field into
    // the dialog: 10 options plus "None" is still a dropdown, while 11 options open the searchable
    // dialog.
    if (field.options.size > SEARCH_FROM) {
        // Large closed vocabularies become a searchable dialog instead of a long menu.
        var searchOpen by remember { mutableStateOf(false) }
        // A matchParentSize overlay on top of the read-only field takes the clicks.
        Box(Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = displayLabel,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().testTag(SELECT_FIELD_TAG),
                enabled = enabled,
                readOnly = true,
                label = { Text(fieldLabel(field)) },
                trailingIcon = { Text("▾") },
                isError = error != null,
                supportingText = tintedSupport,
            )
            // This Box is declared after the field, so it is drawn above it and receives the taps.
            // It covers the read-only field exactly and opens the dialog.
            Box(
                Modifier
                    .matchParentSize()
                    .clickable(
                        enabled = enabled,
                        onClickLabel = "Choose ${field.label}",
                        onClick = { searchOpen = true },
                    ),
            )
        }
        if (searchOpen) {
            SearchableChoiceDialog(
                title = field.label,
                options = options,
                selected = value,
                onDismiss = { searchOpen = false },
                onChosen = { onChange(it); searchOpen = false },
            )
        }
        // The dialog path returns here so the dropdown below is never composed for the same field.
        return
    }
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        // The menu only opens while the control is enabled.
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
    ) {
        OutlinedTextField(
            value = displayLabel,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            enabled = enabled,
            readOnly = true,
            label = { Text(fieldLabel(field)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            isError = error != null,
            supportingText = tintedSupport,
        )
        ExposedDropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
            options.forEachIndexed { index, opt ->
                // Thin separators between the options.
                if (index > 0) HorizontalDivider()
                // Each option's label splits into its main text and an optional muted second line.
                val (menuLabel, menuSupport) = splitChoiceLabel(opt.label)
                // Emitting the value and collapsing the menu happen in one click.
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(menuLabel)
                            if (menuSupport != null) {
                                Text(
                                    menuSupport,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    },
                    onClick = { onChange(opt.value); expanded = false },
                )
            }
        }
    }
}

/** A scrollable searchable list for large closed vocabularies; tapping an option selects it. */
@Composable
private fun SearchableChoiceDialog(
    title: String,
    options: List<FormOption>,
    selected: String,
    onDismiss: () -> Unit,
    onChosen: (String) -> Unit,
) {
    var search by remember { mutableStateOf("") }
    // The query is trimmed and matched case-insensitively against both label and value. For
    // example, " eur " matches the value "EUR". A blank query shows every option.
    val shown = remember(search, options) {
        val q = search.trim()
        if (q.isEmpty()) options
        else options.filter { it.label.contains(q, ignoreCase = true) || it.value.contains(q, ignoreCase = true) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth().testTag(SELECT_SEARCH_TAG),
                    singleLine = true,
                    placeholder = { Text("Search") },
                    leadingIcon = { Text("🔎") },
                )
                // Empty search result shown as plain text.
                if (shown.isEmpty()) {
                    Text(
                        "Nothing matches.",
                        modifier = Modifier.padding(top = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The dialog opens at the current selection; a search scrolls back to the top.
                val currentIndex = options.indexOfFirst { it.value == selected }
                // The index is looked up in the full options list. That matches the first frame
                // only because the search starts empty and shown equals options. An unmatched
                // selection (-1) starts at the top. The initial index is read only when the state
                // is first created.
                val listState = rememberLazyListState(maxOf(currentIndex, 0))
                // The effect is keyed on the query, so any non-empty edit jumps to the first
                // match. It also runs on first composition, but the empty query leaves the opening
                // position alone. Clearing the query does not scroll.
                LaunchedEffect(search) { if (search.isNotEmpty()) listState.scrollToItem(0) }
                LazyColumn(
                    modifier = Modifier.padding(top = 8.dp).heightIn(max = 360.dp),
                    state = listState,
                ) {
                    // Keys are "opt-" plus the option value, so option values must be distinct
                    // within the list, because LazyColumn needs unique keys. The "None" entry's
                    // key is "opt-".
                    items(shown.size, key = { "opt-${shown[it].value}" }) { i ->
                        val opt = shown[i]
                        // Full-width row: the tap target is the whole line, not the text.
                        Text(
                            opt.label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onChosen(opt.value) }
                                .padding(vertical = 12.dp, horizontal = 4.dp),
                            fontWeight = if (opt.value == selected) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (opt.value == selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        },
    )
}

/** Label with a required marker: `label + " *"` for required fields. */
private fun fieldLabel(field: FormField): String =
    if (field.required) "${field.label} *" else field.label

/**
 * A blank placeholder counts as unset, so a DATE field still gets the date hint.
 */
private fun placeholderOf(field: FormField): String? = when {
    !field.placeholder.isNullOrBlank() -> field.placeholder
    field.kind == FieldKind.DATE -> "YYYY-MM-DD"
    else -> null
}

/** Decimal keyboard for numbers/money, numeric for dates, text otherwise. */
private fun keyboardOf(kind: FieldKind): KeyboardType = when (kind) {
    // The keyboard type is only a hint to the input method. The text field still accepts any
    // characters, so values need validating elsewhere.
    FieldKind.NUMBER, FieldKind.MONEY -> KeyboardType.Decimal
    FieldKind.DATE -> KeyboardType.Number
    else -> KeyboardType.Text
}

/** The cleared-selection label the dropdowns render for a nullable field. */
const val NONE_LABEL: String = "None"

/**
 * Closed-vocabulary fields with more options than this become a searchable dialog rather than an
 * in-place dropdown menu.
 */
private const val SEARCH_FROM = 10

/** Stable test tags so tests can target the searchable dropdown deterministically. */
const val SELECT_FIELD_TAG = "select-field"
/**
 * The same search tag is used by every searchable dialog, so tests should have only one dialog
 * open at a time.
 */
const val SELECT_SEARCH_TAG = "select-search"
