/*
 * Shared pieces for drawing cards: the common corner shape, section headings, label and value
 * rows, a header, chips and source links. KeyValueRow is the row every card body uses, and it
 * hides itself when its value is empty. CardHeader puts a compact CardStatusChip beside the title
 * unless the status is INFO. Status and confidence chips both draw through the private Chip, and
 * the confidence text is truncated, so 0.876 shows as "87% sure".
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardStatus
import com.vallevik.billscanner.aoa.model.SourceLink

/** The corner shape every card surface shares. */
val cardShape: Shape = RoundedCornerShape(16.dp)

/** A small heading over a group of rows. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

/** A label and its value on one row; a null or blank value draws nothing. */
@Composable
fun KeyValueRow(label: String, value: String?, bold: Boolean = false) {
    // Returning early lets callers pass optional fields without checking them; not even the label
    // is drawn.
    if (value.isNullOrBlank()) return
    // The label takes 40% of the width and the value 60%, with a 12dp gap between them.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(0.4f),
        )
        // The value is right-aligned. A null weight keeps the weight from the bodyMedium style
        // when bold is off.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (bold) FontWeight.SemiBold else null,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(0.6f),
        )
    }
}

/** A card's title, subtitle and status, with [trailing] at the end of the title row. */
@Composable
fun CardHeader(card: Card, modifier: Modifier = Modifier, trailing: @Composable () -> Unit = {}) {
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With fill = false the title takes only the width it needs, up to what is left, so
            // the chip and trailing content stay in the row.
            Text(card.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f, fill = false))
            // INFO cards show no status chip in the header.
            if (card.cardStatus != CardStatus.INFO) CardStatusChip(card, compact = true)
            trailing()
        }
        // A blank subtitle is treated like a missing one.
        card.subtitle?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Chip(text: String, modifier: Modifier, compact: Boolean) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        shape = RoundedCornerShape(8.dp),
        modifier = modifier,
    ) {
        // Compact chips use tighter padding and labelSmall, for use inside headers.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 2.dp else 4.dp),
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
        )
    }
}

/** The card's status in words. */
@Composable
fun CardStatusChip(card: Card, modifier: Modifier = Modifier, compact: Boolean = false) =
    Chip(card.cardStatus.label, modifier, compact)

/** How sure the reader is, as a percentage. */
@Composable
fun ConfidenceChip(confidence: Double, modifier: Modifier = Modifier, compact: Boolean = false) =
    Chip("${(confidence * 100).toInt()}% sure", modifier, compact)

/** One chip per source link; tapping it opens the source. */
@Composable
fun SourceLinks(links: List<SourceLink>, onOpen: (SourceLink) -> Unit, modifier: Modifier = Modifier) {
    // An empty list draws nothing at all, so no empty FlowRow takes space.
    if (links.isEmpty()) return
    // FlowRow wraps the chips onto new lines when they do not fit.
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A tap only passes the link to onOpen; how the source opens is left to the caller.
        links.forEach { link -> AssistChip(onClick = { onOpen(link) }, label = { Text(link.label) }) }
    }
}
