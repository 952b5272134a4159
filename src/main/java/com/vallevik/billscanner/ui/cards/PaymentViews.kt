package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card

const val PAYMENT_CHIP_TAG = "payment-chip"

/**
 * A [payment status][BillSummaryBody.Payment] chip for a preview card's header row, showing the
 * payment's label in words. `PAID` and `UNPAID` get their own colours; any other state uses the
 * surface variant colours. Renders nothing for an absent or blank payment, so the header simply
 * loses the chip.
 */
@Composable
fun PaymentChip(payment: BillSummaryBody.Payment?, modifier: Modifier = Modifier, compact: Boolean = false) {
    // A null payment or a blank label returns before any Surface is emitted, so the header row
    // gets no empty chip.
    val label = payment?.label?.takeIf { it.isNotBlank() } ?: return
    // State matching is exact and case-sensitive; "paid" or any unknown state falls to the surface
    // variant colours.
    val (container, content) =
        when (payment.state) {
            "PAID" -> Color(0xFFC8E6C9) to Color(0xFF1B5E20)
            "UNPAID" -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
            else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
        }
    Surface(
        color = container,
        contentColor = content,
        shape = RoundedCornerShape(8.dp),
        modifier = modifier.testTag(PAYMENT_CHIP_TAG),
    ) {
        // Long labels wrap to two lines, then end in an ellipsis.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 2.dp else 4.dp),
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Convenience overload that extracts and renders the payment status directly from a [Card]. */
@Composable
fun PaymentChip(card: Card, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Only bill_summary cards are decoded; every other type renders nothing. A null body gives a
    // null payment, which also renders nothing.
    if (card.type != "bill_summary") return
    PaymentChip(card.bodyOrNull(BillSummaryBody.serializer())?.payment, modifier, compact)
}
