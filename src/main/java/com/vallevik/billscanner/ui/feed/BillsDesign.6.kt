package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

/**
 * Shows the first string in [candidates] that fits on a single line within the
 * available width, falling back to the last one.
 */
@Composable
fun FirstThatFits(
    candidates: List<String>,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val maxPx = constraints.maxWidth
        // Re-measuring runs only when the candidates, style or pixel width change. With an empty
        // candidates list, last() throws NoSuchElementException.
        val text = remember(candidates, style, maxPx) {
            candidates.firstOrNull {
                // With softWrap off and one line, the measured width is the text's natural width,
                // so a candidate wider than maxPx is rejected rather than wrapped.
                measurer.measure(it, style, softWrap = false, maxLines = 1).size.width <= maxPx
            } ?: candidates.last()
        }
        // Drawn with the same single-line settings used in measuring, so a candidate that passed
        // the check shows unclipped; only the fallback can overflow.
        Text(text, softWrap = false, maxLines = 1, style = style)
    }
}

// ---- Material 3 search bar.
@Composable
private fun billsSearchBarField(requester: FocusRequester, query: String, onQueryChange: (String) -> Unit, focused: MutableState<Boolean>, candidates: List<String>) {
    // The input row: leading search icon and the text field. Unfocused the field
    // keeps to one line; focused it wraps up to three lines.
    Row(
        Modifier
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Typed text uses this style, and the placeholder changes only its color, so placeholder
        // widths match the text font.
        val placeholderStyle = MaterialTheme.typography.bodyMedium
            .copy(color = MaterialTheme.colorScheme.onSurface)
        Icon(
            Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Placeholder is drawn inside the decoration box. Unfocused: one line.
        // Focused: wraps up to three lines.
        val editing = isSearchFocused(focused)
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .focusRequester(requester)
                .onFocusChanged { setSearchFocus(focused, it.isFocused) },
            singleLine = !editing,
            maxLines = if (editing) 3 else 1,
            textStyle = placeholderStyle,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    if (query.isEmpty()) {
                        // Placeholder: the first candidate label that fits the width.
                        FirstThatFits(candidates = candidates, style = placeholderStyle.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
                    }
                    // BasicTextField requires inner() to be called exactly once. Calling it after
                    // the placeholder draws typed text and cursor on top of it.
                    inner()
                }
            },
        )
        if (query.isNotEmpty()) {
            // Clear the field.
            IconButton(onClick = remember(onQueryChange) { { onQueryChange("") } }) {
                Icon(Icons.Filled.Close, contentDescription = "Clear")
            }
        }
    }
}

@Composable
private fun ColumnScope.billsSearchBarMenu(
    dropdown: @Composable (() -> Unit) -> Unit,
    dropdownOpen: MutableState<Boolean>,
) {
    // Menu content: the caller gets a callback that closes the dropdown.
    val dismiss = remember { { setDropdownOpen(dropdownOpen, false) } }
    dropdown(dismiss)
}
