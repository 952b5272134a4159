package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.Pair

/**
 * Shared by both pills in PeriodRow so their corners match.
 */
private val PillShape = RoundedCornerShape(14.dp)

@Composable
private fun BillsTabPillItem(selected: Boolean, tab: FeedTab, content: @Composable (FeedTab, Boolean) -> Unit) {
    // Centres the slot content and passes the tab and its selected state straight through.
    Box(modifier = Modifier, contentAlignment = Alignment.Center) { content(tab, selected) }
}

/**
 * Small pill badge showing [text].
 * [onPrimary] switches to colours for a badge sitting on a primary-filled background;
 * [tight] narrows the horizontal padding.
 */
@Composable
fun CountBadge(text: String, onPrimary: Boolean, modifier: Modifier = Modifier, tight: Boolean = false) {
    Text(
        text = text,
        modifier =
            modifier
                .background(
                    color = if (onPrimary) BillsColors.badgeOnPrimary else BillsColors.badge,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(horizontal = if (tight) 6.dp else 8.dp, vertical = 3.dp),
        color = if (onPrimary) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * Full-width period row: a period pill on the left and the `Custom` button on the right,
 * which calls [onCustom]. When [dateBases] are given, the pill can also pick which date
 * the period filters on.
 */
@Composable
fun PeriodRow(
    period: PeriodSelection,
    onPeriod: (PeriodSelection) -> Unit,
    onCustom: () -> Unit,
    modifier: Modifier = Modifier,
    dateBasis: String? = null,
    onDateBasis: (String) -> Unit = {},
    dateBases: List<Pair<String, String>> = emptyList(),
) {
    var periodMenuOpen by remember { mutableStateOf(false) }
    val custom = period as? PeriodSelection.Custom
    // Matched by equality against PERIOD_CHIPS. When nothing matches, the text falls back to
    // period.id.
    val periodLabel = PERIOD_CHIPS.firstOrNull { it.second == period }?.first
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the period pill take the leftover width, while Custom keeps its own
        // width.
        Surface(
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            shape = PillShape,
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = panelBorder(),
        ) {
            Box(
                modifier = Modifier.clickable {
                    // The basis menu opens only for a custom range with at least two bases. With
                    // zero or one there is nothing to choose, so the tap does nothing.
                    if (custom != null && dateBases.size > 1) periodMenuOpen = true
                },
                contentAlignment = Alignment.Center,
            ) {
                val text =
                    when {
                        custom != null -> {
                            // A null basis or an id missing from dateBases gives an empty string,
                            // which drops the " · basis" suffix.
                            val basis = dateBasis?.let { id -> dateBases.firstOrNull { it.first == id }?.second } ?: ""
                            // Missing ends are dropped rather than shown as blanks. With only from
                            // set, the text is just that value with no dash. With both set, it is
                            // "from - to". With neither, it is empty.
                            val range = listOfNotNull(custom.from, custom.to).joinToString(" - ")
                            if (basis.isNotEmpty()) "$range · $basis" else range
                        }
                        else -> periodLabel ?: period.id
                    }
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // Same condition as the click handler, so the menu is composed only when it can be
            // opened.
            if (custom != null && dateBases.size > 1) {
                DropdownMenu(expanded = periodMenuOpen, onDismissRequest = { periodMenuOpen = false }) {
                    dateBases.forEach { (value, label) ->
                        DropdownMenuItem(
                            text = { Text(label, style = MaterialTheme.typography.bodyMedium) },
                            onClick = {
                                periodMenuOpen = false
                                onDateBasis(value)
                            },
                            trailingIcon = if (dateBasis == value) {
                                {
                                    Icon(
                                        Icons.Filled.Check,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            } else {
                                // Only the basis equal to dateBasis gets a check mark.
                                null
                            },
                        )
                    }
                }
            }
        }
        // An active custom range fills the Custom button with primary and drops its border.
        val customSelected = custom != null
        // clip comes before clickable so the press ripple stays inside the rounded pill.
        Surface(
            modifier = Modifier.heightIn(min = 48.dp).clip(PillShape).clickable { onCustom() }
                .testTag("period-custom"),
            shape = PillShape,
            color = if (customSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainer,
            contentColor = if (customSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            border = if (customSelected) null else panelBorder(),
        ) {
            Text(
                text = "Custom",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
