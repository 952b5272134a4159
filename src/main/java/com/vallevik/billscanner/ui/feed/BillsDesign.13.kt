package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedTotal

// Bottom bar of the bills feed: a handle that toggles the panel, and the action panel while expanded.
@Composable
fun BillsBottomBar(
    count: Int,
    available: Int,
    totals: List<FeedTotal>,
    actions: List<Pair<Card, CardAction>>,
    busyActionId: String?,
    collapsed: Boolean,
    onCollapsed: (Boolean) -> Unit,
    onAct: (Card, CardAction) -> Unit,
    onSelectAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val contentShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    // Disabled actions that carry a reason are kept so the panel can explain them.
    val disabledWithReason = actions.map { it.second }.filter { it.disabled && !it.disabledReason.isNullOrBlank() }
    // Only the first total is shown. With count 3 it reads "3 selected · " plus that total's
    // format(), or just "3 selected" when totals is empty.
    val description = if (count == 0) "None ticked" else listOfNotNull("$count selected", totals.firstOrNull()?.format()).joinToString(" · ")

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Keyed on both values so the lambda is rebuilt when the state flips; a remembered lambda
        // holding an old collapsed value would keep sending the same state instead of toggling.
        val toggle = remember(onCollapsed, collapsed) { { onCollapsed(!collapsed) } }
        // The handle is taller while collapsed (40dp against 24dp) because it then also holds the
        // summary text.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh).clickable(onClick = toggle)
                .heightIn(min = if (collapsed) 40.dp else 24.dp).padding(horizontal = 24.dp, vertical = 2.dp)
                .testTag("selection-bar-handle"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (collapsed) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (collapsed) "Show the actions" else "Hide the actions",
                modifier = Modifier.size(22.dp),
            )
            // The summary shows only while collapsed; when expanded, the same description is
            // passed into the panel.
            if (collapsed) {
                // One line without wrapping keeps the handle's height fixed whatever the text
                // length.
                Text(
                    description,
                    modifier = Modifier.padding(start = 8.dp),
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // The panel is composed only while expanded, so collapsing removes it entirely.
        if (!collapsed) {
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("selection-bar"),
                shape = contentShape,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                shadowElevation = 12.dp,
                border = panelBorder(),
            ) {
                // The box scope is passed on as this, so the content can lay out against the
                // available width.
                BoxWithConstraints {
                   billsBottomBarBoxContent(actions, count, available, onSelectAll, description, disabledWithReason, busyActionId, onAct, this)
                }
            }
        }
    }
}
