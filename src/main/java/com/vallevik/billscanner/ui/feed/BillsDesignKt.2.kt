package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction

// Boxed content of the bottom bar: a select-all row, the action buttons (in one row when there
// are few of them and enough width, otherwise in a flow), and the reasons for disabled actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BoxWithConstraintsScope.BottomBar(
    cards: List<Pair<Card, CardAction>>,
    selectedCount: Int,
    totalCount: Int,
    onSelectAll: () -> Unit,
    selectionText: String,
    disabledActions: List<CardAction>,
    buttonText: String,
    onActionClick: (Card, CardAction) -> Unit,
) {
    // One row only for at most two actions and at least 560dp of width; three actions, or two at
    // 500dp, go to the wrapping flow instead.
    val compact = cards.size <= 2 && maxWidth >= 560.dp
    // Depends only on width, so buttons get it in both layouts.
    val wide = maxWidth >= 400.dp
    // Takes its modifier from the caller because weight is only available inside the Row or
    // FlowRow scope that places it.
    val selectAllRow: @Composable (Modifier) -> Unit = { m ->
        Row(
            modifier = m,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checked only when at least one card is selected and all are, so an empty list (0 of
            // 0) shows unchecked. The new value is ignored; onSelectAll decides what to toggle.
            Checkbox(
                checked = selectedCount > 0 && selectedCount == totalCount,
                onCheckedChange = { onSelectAll() },
                modifier = Modifier.testTag("select-all"),
                colors = CheckboxDefaults.colors(uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant),
            )
            Column {
                Text(
                    "Select all",
                    style = MaterialTheme.typography.titleSmall,
                    softWrap = false,
                    maxLines = 1,
                )
                // Kept to one ellipsized line so a long count never grows the bar's height.
                Text(
                    selectionText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("selection-count"),
                )
            }
        }
    }
    Column(
        modifier = Modifier.padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                selectAllRow(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    cards.forEach { (card, action) ->
                        BarButton(action, selectedCount, buttonText, { onActionClick(card, action) }, wide)
                    }
                }
            }
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight makes the select-all block fill what is left of its flow line, pushing
                // the buttons to the end or onto the next line.
                selectAllRow(Modifier.weight(1f))
                cards.forEach { (card, action) ->
                    BarButton(action, selectedCount, buttonText, { onActionClick(card, action) }, wide)
                }
            }
        }
        // Adds one reason line per disabled action below the buttons; an empty list adds nothing.
        disabledActions.forEach { action ->
            Text(
                "${action.label}: ${action.disabledReason}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 12.dp, top = 4.dp),
            )
        }
    }
}
