/*
 * Renders the bills feed's period selector as a bordered chip that opens a dropdown, with any
 * custom range shown as text beside the chip. The caller owns periodMenu: a tap on the chip sets
 * it true, and dismissing the menu sets it false. periodRowDropdownItems builds the menu entries
 * from the same state and callbacks.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.ui.icons.CalendarToday

/** Period chip with its dropdown menu, followed by the custom range when one is set. */
@Composable
private fun periodRowContent(
    custom: PeriodSelection.Custom?,
    periodMenu: MutableState<Boolean>,
    period: String?,
    selection: PeriodSelection,
    basis: String?,
    availableBases: List<Pair<String, String>>,
    onPeriodChange: (String?) -> Unit,
    onBasisChange: (String?) -> Unit
) {
    Row(
        modifier = Modifier.padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            // Clipping comes before clickable, so the touch ripple stays inside the rounded
            // corners. Padding comes after clickable, so the whole padded chip is tappable.
            Row(
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).border(panelBorder(), RoundedCornerShape(10.dp)).clickable { periodMenu.value = true }.padding(horizontal = 12.dp, vertical = 9.dp).testTag("period-chips"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.CalendarToday, null, modifier = Modifier.size(18.dp))
                Column(modifier = Modifier.padding(start = 10.dp, end = 14.dp)) {
                    // A custom range is shown beside the chip, so the chip falls back to "Period"
                    Text(period ?: (if (custom == null) periodLabel(selection) else null) ?: "Period", softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    // Only the "bill" basis gets a second line. Any other basis, including null,
                    // shows just the period title.
                    if (basis == "bill") {
                        // The label comes from the "bill" pair in availableBases and falls back to
                        // "Bill date" when the list has no such entry.
                        val basisName = availableBases.firstOrNull { it.first == "bill" }?.second ?: "Bill date"
                        Text(basisName, modifier = Modifier.testTag("period-basis"), color = MaterialTheme.colorScheme.primary, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Icon(Icons.Filled.KeyboardArrowDown, "Choose a period", modifier = Modifier.size(20.dp))
            }
            // The menu is anchored to this Box, so it opens at the chip rather than at the range
            // text.
            DropdownMenu(expanded = periodMenu.value, onDismissRequest = { periodMenu.value = false }) {
                // Passes the menu's column scope as this, so the helper can emit items inside the
                // menu.
                periodRowDropdownItems(basis, availableBases, selection, onPeriodChange, periodMenu, onBasisChange, this)
            }
        }
        custom?.let {
            // weight(1f) gives the range whatever width the chip leaves, so a long range is cut
            // with an ellipsis instead of squeezing the chip.
            Text("${it.from} to ${it.to}", modifier = Modifier.padding(horizontal = 10.dp).weight(1f), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
