package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Pill shape with 14dp corners, used for the filter button. */
private val PillShape = RoundedCornerShape(14.dp)

/**
 * The feed's search row: a pill search field plus a filter button that opens
 * a dropdown menu. The filter button switches to the primary colours and drops
 * its border while [filterActive] is set.
 *
 * The search field sits in a [Surface] with 24dp corners and cycles through
 * the given [placeholders].
 *
 * The [filterMenu] slot receives a dismiss callback that closes the menu.
 */
@Composable
fun BillsSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    filterActive: Boolean,
    filterMenu: @Composable (onDismiss: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    placeholders: List<String> = listOf(
        "Search bills, vendors, or amount…",
        "Search bills or vendors…",
        "Search bills…",
        "Search",
    ),
) {
    // This is kept as the state holder rather than a delegated var, so the field receives the
    // holder itself rather than a snapshot of its value.
    val focused = remember { mutableStateOf(false) }
    // This uses remember, not rememberSaveable, so an open menu comes back closed after
    // recreation.
    var menuExpanded by remember { mutableStateOf(false) }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Pill search field (24dp corners) ─────────────────────────────
        Surface(
            modifier = Modifier
                .weight(1f)
                .testTag("bills-search-field"),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = panelBorder(),
        ) {
            billsSearchBarField(
                focusRequester = focusRequester,
                query = query,
                onQueryChange = onQueryChange,
                focused = focused,
                placeholders = placeholders,
            )
        }

        // ── Filter button ────────────────────────────────────────────────
        Box(contentAlignment = Alignment.TopStart) {
            // The clip comes before clickable so the ripple follows the 14dp pill corners instead
            // of the square 48dp bounds. Tapping only opens the menu and never closes it; closing
            // goes through the menu's dismiss paths.
            Surface(
                modifier = Modifier
                    .size(48.dp)
                    .clip(PillShape)
                    .clickable { menuExpanded = true }
                    .testTag("bills-filter-button"),
                shape = PillShape,
                color = if (filterActive) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceContainer,
                contentColor = if (filterActive) MaterialTheme.colorScheme.onPrimary
                else MaterialTheme.colorScheme.onSurface,
                border = if (filterActive) null else panelBorder(),
            ) {
                filterIcon()
            }
            // Sharing the Box with the button anchors the menu to the button. Tapping outside or
            // pressing back resets the flag.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // Menu items don't close the menu on their own, so the slot gets this callback to
                // close it after a choice.
                filterMenu { menuExpanded = false }
            }
        }
    }
}
