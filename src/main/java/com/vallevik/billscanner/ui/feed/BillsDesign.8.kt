package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.humanTimestamp

private val BillCardShape = RoundedCornerShape(16.dp)

// Status word on a tinted pill; the optional leading icon comes from the status look.
@Composable
fun StatusPill(
    word: String,
    stage: String?,
    modifier: Modifier = Modifier,
    showIcon: Boolean = true,
) {
    val look = statusLook(word, stage)
    Row(
        modifier =
            modifier
                .background(look.container, RoundedCornerShape(14.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon needs both a status look that has one and showIcon set.
        look.icon?.takeIf { showIcon }?.let { icon ->
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.padding(end = 6.dp).size(16.dp),
                tint = look.content,
            )
        }
        Text(
            text = word,
            style = MaterialTheme.typography.labelMedium,
            color = look.content,
            maxLines = 1,
            modifier = Modifier.testTag("bill-row-status"),
        )
    }
}

// Optional leading checkbox for multi-select; the border marks the selected card.
@Composable
fun BillCard(
    card: Card,
    tab: FeedTab,
    onClick: () -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    selectable: Boolean = true,
) {
    val body = card.bodyOrNull(BillSummaryBody.serializer())
    // Only bill_summary cards trust every parsed body field; other card types must carry a field's
    // key in their raw body for it to count.
    val recurring = card.type == "bill_summary"
    // Outside a bill summary, body fields count only when the card's body really carries them.
    val vendor = body?.vendor?.takeIf { recurring || card.body.containsKey("vendor") }
    // An absent vendor counts as named, so the card-title fallback keeps full styling; only a
    // vendor whose name fails nameIsAName is dimmed.
    val namedVendor = vendor == null || vendor.nameIsAName
    val category = billCategoryValue(card)
    val badge = billCategoryOf(category)
                    .look()

    // Each tab reads its own step of the bill's trail.
    val trail =
        when (tab) {
            FeedTab.TO_CHECK -> body?.trail?.scanned
            FeedTab.TO_APPROVE -> body?.trail?.confirmed
            // Any other tab has no trail step, so neither actor nor time is shown there.
            FeedTab.APPROVED -> body?.trail?.approved
            else -> null
        }

    // Blank values are dropped so the joined caption never holds empty segments between
    // separators.
    val actorName = trail?.by?.takeIf { it.isNotBlank() }

    val timestamp = trail?.at?.takeIf { it.isNotBlank() }?.let { humanTimestamp(it) }
    val caption: String? =
        if (recurring) {
            // Recurring cards caption with the bill date; other cards use the subtitle.
            body?.billDate?.takeIf { it.isNotBlank() }
        } else {
            card.subtitle?.takeIf { it.isNotBlank() }
        }

    // A missing total becomes an empty string, so the amount slot stays in the row but shows
    // nothing.
    val amountText = body?.total?.takeIf { recurring || card.body.containsKey("total") }?.format() ?: ""

    val statusWord = body?.statusWord?.takeIf { it.isNotBlank() }

    val cardVendorName: @Composable (Modifier) -> Unit = { m ->
        Text(
            // A blank vendor name falls back to the card title.
            text = vendor?.name?.takeIf { it.isNotBlank() } ?: card.title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = if (namedVendor) FontWeight.SemiBold else FontWeight.Normal,
            color =
                if (namedVendor) {
                    // Unspecified inherits the Surface's content color rather than forcing one.
                    Color.Unspecified
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = m.testTag("bill-row-vendor"),
        )
    }

    val cardAmount: @Composable () -> Unit = {
        Text(
            text = amountText,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val cardMiddle: @Composable () -> Unit = {
        Text(
            text = listOfNotNull(caption, actorName, timestamp).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = if (recurring) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
    }

    val cardCategory: @Composable (Modifier) -> Unit = { m ->
        Text(
            text = category,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            modifier = m,
        )
    }

    val pill: @Composable (Boolean) -> Unit = { showIcon ->
        statusWord?.let {
            StatusPill(
                word = it,
                stage = card.meta?.stage,
                showIcon = showIcon,
            )
        }
    }

    val leading: @Composable () -> Unit = {
        if (selectable) {
            Checkbox(
                checked = selected,
                onCheckedChange = { onToggle() },
            )
        }
    }

    val cardLead: @Composable () -> Unit = {
        CategoryAvatar(look = badge)
    }

    val gap: @Composable () -> Unit = {
        Spacer(Modifier.width(12.dp))
    }

    val shape = BillCardShape
    val container = MaterialTheme.colorScheme.surfaceContainer
    val border =
        if (selected) {
            BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
        } else {
            panelBorder()
        }

    // Clipping before clickable keeps the press ripple inside the rounded corners instead of the
    // bounding rectangle.
    Surface(
        modifier = modifier.fillMaxWidth().clip(shape).clickable(onClick = onClick),
        shape = shape,
        color = container,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            cardLead()
            gap()
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets the vendor name take the leftover width and ellipsize, so
                    // the amount is never squeezed.
                    cardVendorName(Modifier.weight(1f))
                    cardAmount()
                }
                cardMiddle()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    cardCategory(Modifier.weight(1f))
                    pill(true)
                }
            }
        }
    }
}
