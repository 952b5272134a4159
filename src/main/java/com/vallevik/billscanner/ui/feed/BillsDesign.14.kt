package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction

private val PillShape = RoundedCornerShape(14.dp)

val BillListGap = 10.dp

// Content of the bottom bar's flow row: the leading control, then one button per card action.
@Composable
private fun FlowRowScope.BottomBarActions(
    leading: @Composable (Modifier) -> Unit,
    pairs: List<Pair<Card, CardAction>>,
    count: Int,
    busyActionId: String?,
    onAction: (Card, CardAction) -> Unit,
    showIcon: Boolean,
) {
    // Each button adds 8dp of start padding, so the leading control ends up 16dp from the first
    // button and buttons sit 8dp apart.
    leading(Modifier.padding(end = 8.dp))
    pairs.forEach { (card, action) ->
        BarButton(
            action = action,
            count = count,
            busyActionId = busyActionId,
            onClick = { onAction(card, action) },
            showIcon = showIcon,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

// Pill action button; shows a spinner while its own action is busy, and is disabled while
// any action is busy, when the action is disabled, or when it needs a selection and none is made.
@Composable
private fun BarButton(
    action: CardAction,
    count: Int,
    busyActionId: String?,
    onClick: () -> Unit,
    showIcon: Boolean,
    modifier: Modifier = Modifier,
) {
    // While any action is busy every button is disabled, the busy one included, so no second
    // action can start until busyActionId clears.
    val enabled = busyActionId == null && !action.disabled && (count != 0 || !action.needsATick())
    val (bg, fg, icon) =
        when (action.actionStyle) {
            ActionStyle.PRIMARY ->
                Triple(
                    MaterialTheme.colorScheme.primary,
                    MaterialTheme.colorScheme.onPrimary,
                    Icons.AutoMirrored.Outlined.Send,
                )
            ActionStyle.DESTRUCTIVE ->
                Triple(BillsColors.redContainer, BillsColors.red, Icons.Outlined.Delete)
            else ->
                Triple(
                    MaterialTheme.colorScheme.surfaceContainerHighest,
                    MaterialTheme.colorScheme.onSurface,
                    null,
                )
        }
    Surface(
        modifier =
            modifier
                .heightIn(min = 48.dp)
                .clip(PillShape)
                .clickable(enabled = enabled, onClick = onClick)
                .testTag("bar-action-${action.id}"),
        shape = PillShape,
        color = bg.copy(alpha = if (enabled) 1f else 0.4f),
        contentColor = fg.copy(alpha = if (enabled) 1f else 0.5f),
        border =
            if (action.actionStyle == ActionStyle.DESTRUCTIVE) {
                BorderStroke(1.dp, BillsColors.redBorder)
            } else {
                null
            },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner replaces both icon and label, and only for the action whose id matches
            // busyActionId.
            if (busyActionId == action.id) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = fg,
                    strokeWidth = 2.dp,
                )
            } else {
                // Only PRIMARY and DESTRUCTIVE styles carry an icon, so other styles show text
                // alone even when showIcon is true.
                val iconToShow = icon?.takeIf { showIcon }
                if (iconToShow != null) {
                    Icon(iconToShow, contentDescription = null, modifier = Modifier.padding(end = 8.dp).size(20.dp))
                }
                // Count-aware label when items are selected, otherwise the plain action label.
                val label =
                    if (count > 0) action.selection?.label?.forCount(count) else null

                // Long labels are cut to one ellipsized line, so the button never grows taller.
                Text(
                    label ?: action.label,
                    style = MaterialTheme.typography.labelLarge,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
