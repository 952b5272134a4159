package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.ui.icons.Description
import com.vallevik.billscanner.ui.icons.Schedule

/** Status words with a look of their own. */
private val STATUS_WORD_LOOKS = mapOf(
    "sent to odoo" to StatusLook(BillsColors.violetContainer, BillsColors.violet, Icons.AutoMirrored.Outlined.Send, null),
)

private val PICKER_WIDTH = 360.dp

// ── Shapes ──────────
val PillShape = RoundedCornerShape(14.dp)
val BillCardShape = RoundedCornerShape(16.dp)

private val BillListGap = 10.dp

/** A one-dp panel border in the outline-variant colour. */
@Composable
fun panelBorder() = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)

/** A round icon button. */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes before size, so the 4 dp margin sits outside the 40 dp circle. Clip comes
    // before background and clickable, so both the fill and the ripple stay round.
    Box(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .size(40.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The Box already carries the description, so a null here keeps screen readers from
        // announcing the button twice.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp))
    }
}

/** A tab's glyph, or null for tabs without one. */
fun FeedTab.icon(): ImageVector? = when (this) {
    // Only these three tabs get a glyph, and any other tab falls through to null.
    FeedTab.TO_CHECK -> Icons.Filled.Description
    FeedTab.TO_APPROVE -> Icons.Outlined.Schedule
    FeedTab.APPROVED -> Icons.Filled.CheckCircle
    else -> null
}

/**
 * The tab strip — one bordered pill per tab, the selected one filled. Every
 * pill takes an equal slice of the width (weight(1f)).
 */
@Composable
fun BillsTabPills(
    tabs: List<FeedTab>,
    selected: FeedTab,
    onSelect: (FeedTab) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (FeedTab, Boolean) -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Pills appear in list order, and an empty list leaves an empty row. A tab counts as
        // selected by equality with selected.
        for (tab in tabs) {
            val isSelected = tab == selected
            Surface(
                modifier = Modifier
                    .weight(1f)
                    // The 48 dp touch-target floor.
                    .heightIn(min = 48.dp)
                    .clip(PillShape)
                    // Clickable inside the clip keeps the ripple within the pill.
                    .clickable { onSelect(tab) }
                    .testTag("tab-${tab.name}"),
                shape = PillShape,
                color = if (isSelected) {
                    // Fill and content colours are chosen as pairs (primary with onPrimary,
                    // surfaceContainer with onSurface) so labels keep their contrast.
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceContainer
                },
                contentColor = if (isSelected) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                border = if (isSelected) null else panelBorder(),
            ) {
                // The label gets isSelected so it can change its own look. Its default colour
                // comes from the Surface's contentColor.
                label(tab, isSelected)
            }
        }
    }
}

/**
 * Test tags are matched by exact string, so renaming one breaks every lookup that uses the old
 * text.
 */
const val BAR_HANDLE_TAG = "selection-bar-handle"

const val FILTER_BUTTON_TAG = "bills-filter-button"

const val LOAD_MORE_TAG = "feed-load-more"

const val DATE_RANGE_HEADLINE_TAG = "date-range-headline"

const val DATE_RANGE_DIALOG_TAG = "date-range-dialog"

const val PERIOD_BASIS_TAG = "period-basis"

const val PERIOD_CUSTOM_TAG = "period-custom"

const val BILL_ROW_READER_TAG = "bill-row-reader"

const val BILL_ROW_CATEGORY_TAG = "bill-row-category"

const val DATE_BASIS_TAG = "date-basis"
