package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.ui.cards.ReadByBadge
import com.vallevik.billscanner.ui.icons.Schedule

/** Amount line of a bill card. */
@Composable
internal fun BillCardAmount(amount: String) {
    // The amount always stays on one line; with no overflow set, a too-long value is clipped
    // rather than ending in an ellipsis.
    Text(
        text = amount,
        modifier = Modifier.testTag("bill-row-amount"),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1, softWrap = false,
    )
}

/**
 * Detail line of a bill card: the person and time rows when either is present,
 * otherwise a single date line.
 */
@Composable
internal fun BillCardDetails(person: String?, time: String?, date: String?, flagMissingDate: Boolean) {
    // Any person or time value switches to the row layout, so the date is not shown then even when
    // present. With no date and flagMissingDate false, an empty Text is still placed, keeping the
    // line and its test tag.
    if (person == null && time == null) {
        // Date alone on the line, or the "no date" notice when the bill has none.
        Text(
            text = date ?: if (flagMissingDate) "No date on the bill" else "",
            modifier = Modifier.testTag("bill-row-date"),
            style = MaterialTheme.typography.bodySmall,
            // Muted normally; error colour when there is no date.
            color = if (date != null) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.error,
            maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    } else {
        // Person and time rows side by side, wrapping onto a new line when they don't fit.
        val chipBorder = MaterialTheme.colorScheme.onSurfaceVariant
        // Both branches carry the same "bill-row-date" tag, so tests find the detail line
        // whichever layout is used.
        FlowRow(
            modifier = Modifier.testTag("bill-row-date"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Each row appears only when its value is non-null, and the 12.dp spacing falls only
            // between rows that are present, so a lone row has no leading gap.
            if (person != null) Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, with no content description; the text beside it carries
                // the meaning for accessibility.
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = chipBorder,
                )
                Text(
                    text = person,
                    modifier = Modifier.padding(start = 5.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = chipBorder,
                    maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (time != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = chipBorder,
                )
                Text(
                    text = time,
                    modifier = Modifier.padding(start = 5.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = chipBorder,
                    maxLines = 1, softWrap = false,
                )
            }
        }
    }
}

/** Category chip of a bill card, tinted by the category look. */
@Composable
internal fun BillCardCategoryChip(category: String?, card: Card, look: CategoryLook, m: Modifier) {
    // A null category renders nothing, and the passed modifier is then not applied either.
    if (category != null) Text(
        text = categoryChipText(card, category),
        modifier = m
            .background(look.chip, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .testTag("bill-row-category"),
        style = MaterialTheme.typography.labelMedium,
        color = look.onChip,
        // A long label is cut with an ellipsis rather than wrapped.
        maxLines = 1, softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Status line of a bill card: the status pill and the read-by badge. */
@Composable
internal fun BillCardStatusRow(status: String?, body: BillSummaryBody?, card: Card, showIcon: Boolean) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill appears only when there is a status, but the badge is always placed; with no
        // body, readBy is passed as null.
        if (status != null) StatusPill(stage = status, aiStage = card.stage, confident = showIcon)
        // Credits who read this card.
        ReadByBadge(
            readBy = body?.readBy,
            modifier = Modifier.testTag("bill-row-reader"),
            highlightHuman = true,
        )
    }
}
