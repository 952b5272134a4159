package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Segmented toggle that selects the date basis. [choices] is `(value, label)` pairs;
 * tapping the already selected choice does nothing.
 */
@Composable
fun DateBasisToggle(
    basis: String,
    choices: List<Pair<String, String>>,
    onBasis: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(
        modifier = modifier.testTag("date-basis"),
    ) {
        // Keying the click lambda on basis keeps its "already selected" check in step with the
        // current selection. A new lambda is built only when basis, value or onBasis changes.
        choices.forEachIndexed { index, (value, text) ->
            val onClick = remember(basis, value, onBasis) {
                { if (basis != value) onBasis(value) }
            }
            // itemShape(index, size) rounds only the outer ends of the row. With three choices,
            // only the first and third buttons get rounded corners.
            SegmentedButton(
                selected = basis == value,
                onClick = onClick,
                shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                modifier = Modifier.testTag("date-basis-$value"),
            ) {
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Items of the period dropdown menu: one per period chip, then, when a date basis is
 * active, the date basis choices. Picking any item closes the menu.
 */
@Composable
private fun ColumnScope.PeriodMenuItems(
    activeBasis: String?,
    basisChoices: List<Pair<String, String>>,
    period: PeriodSelection,
    onPeriod: (PeriodSelection) -> Unit,
    menuOpen: MutableState<Boolean>,
    onBasis: (String) -> Unit,
) {
    // Each chip's test tag is built from its label, so labels must be unique for tags to be
    // unique.
    PERIOD_CHIPS.forEach { (label, selection) ->
        DropdownMenuItem(
            modifier = Modifier.testTag("period-chip-$label"),
            text = { Text(label, fontWeight = if (period == selection) FontWeight.Bold else FontWeight.Normal) },
            leadingIcon = if (period == selection) {
                { Icon(Icons.Filled.Check, contentDescription = null) }
            } else {
                null
            },
            onClick = remember(onPeriod, selection) { { menuOpen.value = false; onPeriod(selection) } },
        )
    }
    // How-to-pick-dates choices live in the same menu, below the time filter.
    if (activeBasis != null) {
        // The divider and basis choices appear only while a date basis is active.
        HorizontalDivider()
        basisChoices.forEach { (value, text) ->
            val selected = activeBasis == value
            // The selected state is set through semantics so tests and accessibility services can
            // see which basis is active.
            DropdownMenuItem(
                modifier = Modifier
                    .semantics { this.selected = selected }
                    .testTag("date-basis-$value"),
                text = {
                    Text(text, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                },
                leadingIcon = if (selected) {
                    { Icon(Icons.Filled.Check, contentDescription = null) }
                } else {
                    null
                },
                onClick = remember(selected, onBasis, value) {
                    {
                        // The menu closes before the callback runs, so it is shut even when no
                        // basis change follows.
                        menuOpen.value = false
                        // Tapping the basis that is already active only closes the menu and never
                        // calls onBasis.
                        if (!selected) onBasis(value)
                    }
                },
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateRangeDialog(onDismiss: () -> Unit, onApply: (from: String, to: String) -> Unit) {
    val state = rememberDateRangePickerState()
    // Each date stays null until picked. While only a start is chosen, to is null.
    val from = state.selectedStartDateMillis?.let { isoDate(it) }
    val to = state.selectedEndDateMillis?.let { isoDate(it) }
    // usePlatformDefaultWidth = false lets the content size itself instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        dateRangeDialogContent(from, to, onDismiss, onApply, state)
    }
}
