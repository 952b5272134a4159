package com.vallevik.billscanner.ui.feed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.BillBatchBody
import com.vallevik.billscanner.aoa.model.FeedTotal

/** testTag on the always-visible roll-up row. */
const val SUMMARY_STRIP_TAG = "feed-summary-strip"

/** Joins period, bill count and the first total with middle dots, skipping the missing parts. */
fun summaryLine(period: String?, bills: Int?, totals: List<FeedTotal>): String {
    val primary = totals.firstOrNull()
    // Only exactly 1 is singular, so 0 gives "0 bills".
    val billsLabel = bills?.let { if (it == 1) "1 bill" else "$it bills" }
    // listOfNotNull drops missing parts, so no stray dots appear. For example, period "March", 3
    // bills and no totals gives "March · 3 bills".
    return listOfNotNull(period, billsLabel, primary?.format()).joinToString(" · ")
}

/** Neutral cue for the currencies beyond the first one, or null when there is only one. */
fun otherCurrencies(totals: List<FeedTotal>): String? = when {
    // An empty list and a single currency both give no cue.
    totals.size <= 1 -> null
    // Two totals mean one other currency, which needs the singular wording. Three totals give "and
    // 2 other currencies".
    totals.size == 2 -> "and 1 other currency"
    else -> "and ${totals.size - 1} other currencies"
}

/** Always-visible roll-up row (period · bills · first total). Tapping expands the per-currency
 *  breakdown and the filter facets. Renders nothing when the line is blank. */
@Composable
fun SummaryStrip(
    period: String?,
    bills: Int?,
    totals: List<FeedTotal>,
    sections: List<BillBatchBody.Section>,
    modifier: Modifier = Modifier,
) {
    val summary = summaryLine(period, bills, totals)
    // Returning before remember means the expanded state is dropped while the line is blank, so
    // the strip comes back collapsed.
    if (summary.isBlank()) return
    var expanded by remember { mutableStateOf(false) }
    // Only the first currency appears in the always-visible line; the rest are listed in the expansion.
    val more = otherCurrencies(totals)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (totals.size > 1 || sections.isNotEmpty()) {
                    // Expandable only when there is something to reveal: other
                    // currencies or filter facets.
                    Modifier.clickable { expanded = !expanded }
                } else {
                    Modifier
                },
            )
            .padding(top = 4.dp, bottom = 2.dp)
            .testTag(SUMMARY_STRIP_TAG),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets the text shrink and ellipsize instead of pushing the
            // arrow off the row.
            Text(
                summary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f, fill = false).testTag(SUMMARY_LINE_TAG),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This must match the clickable condition so the arrow only shows when tapping
            // actually toggles something.
            if (totals.size > 1 || sections.isNotEmpty()) {
                Icon(
                    if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = if (expanded) "Show less" else "Show more",
                    modifier = Modifier.padding(start = 4.dp).size(18.dp),
                )
            }
        }
        // The cue is hidden while expanded because the breakdown then lists every currency,
        // including the ones it counts.
        if (more != null && !expanded) {
            Text(
                more,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag(SUMMARY_MORE_TAG),
            )
        }
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier.padding(top = 6.dp).testTag(SUMMARY_DETAIL_TAG),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // This repeats the first currency already shown in the summary line, now with its
                // own bill count.
                totals.forEach {
                    Text(
                        "${it.format()} · ${if (it.bills == 1) "1 bill" else "${it.bills} bills"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                sections.forEach { section ->
                    Text(section.title, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
                    section.options.forEach { opt ->
                        Text("${opt.label} · ${opt.count}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/** testTag on the middle-dot summary line. */
const val SUMMARY_LINE_TAG = "feed-summary-line"

/** testTag on the neutral "and N other currencies" presence cue. */
const val SUMMARY_MORE_TAG = "feed-summary-more"

/** testTag on the expanded breakdown column. */
const val SUMMARY_DETAIL_TAG = "feed-summary-detail"
