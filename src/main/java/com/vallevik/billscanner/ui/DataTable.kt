/*
 * Renders a generic table of rows in Compose and orders those rows by a chosen column. `sortedBy`
 * puts rows in the order named by a `SortState`, while `DataTable` shows `rows` in exactly the
 * order it is given. Tapping a header title only reports that column's key through `onSort`, and
 * the header draws an arrow on the column matching `sort`. The sticky header and every row attach
 * the same `hScroll` state, so horizontal scrolling moves all of them together and the columns
 * stay lined up.
 */
package com.vallevik.billscanner.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Highlighted cells use this colour at 22% alpha as their background.
 */
val Amber = Color(0xFFFFB300)
/**
 * Text colour for highlighted cells, drawn over the faint amber background.
 */
val AmberText = Color(0xFF8A5A00)

/**
 * Rows draw their coloured marker strip at this width, and the header leaves an empty box of the
 * same width, so titles line up with cell content.
 */
private val MARKER_WIDTH = 6.dp

/**
 * Sorts by the column matching [sort]'s key; rows whose sort key is null are kept at the end
 * in their original order. Without a matching column the list is returned unchanged.
 */
fun <T> List<T>.sortedBy(columns: List<TableColumn<T>>, sort: SortState?): List<T> {
    // A null `sort` yields a null key here, so a column matches only if its own key equals null;
    // without a match the same list instance is returned.
    val column = columns.firstOrNull { it.key == sort?.key } ?: return this
    // `partition` keeps the original relative order inside both lists, which is how keyless rows
    // stay in input order at the end.
    val (withKey, withoutKey) = partition { column.sortKey(it) != null }
    // The unchecked cast assumes every non-null key in one column is comparable with the others;
    // mixed key types would throw `ClassCastException` during the sort.
    val sorted = withKey.sortedWith { a, b ->
        @Suppress("UNCHECKED_CAST")
        (column.sortKey(a) as Comparable<Any>).compareTo(column.sortKey(b) as Any)
    }
    // Reversing the stable ascending result also reverses ties, and keyless rows stay last in both
    // directions. For keys [3, null, 1, 3'], ascending gives [1, 3, 3', null] and descending gives
    // [3', 3, 1, null].
    return (if (sort!!.ascending) sorted else sorted.reversed()) + withoutKey
}

/** A sticky-header, synchronized-scroll table (columns scroll horizontally, rows vertically). */
@Composable
fun <T> DataTable(
    rows: List<T>,
    columns: List<TableColumn<T>>,
    rowKey: (T) -> Any,
    sort: SortState?,
    onSort: (String) -> Unit,
    onClick: (T) -> Unit,
    onLongClick: (T) -> Unit,
    marker: (T) -> Color?,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    hScroll: ScrollState = rememberScrollState(),
) {
    // Honor the user's font size (Android Large Text): scale the fixed column widths so
    // text neither sits in half-width boxes (overlapping) nor gets clipped.
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = contentPadding) {
        // The header stays pinned at the top while the rows scroll vertically beneath it.
        stickyHeader {
            Row(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .horizontalScroll(hScroll),
            ) {
                Box(Modifier.width(MARKER_WIDTH))
                columns.forEach { c ->
                    val marker = when {
                        // If `sort` is null, `sort?.key` is null, so this branch applies and the
                        // next branch only runs with a non-null `sort`.
                        sort?.key != c.key -> ""
                        sort.ascending -> " \u25B2"
                        else -> " \u25BC"
                    }
                    // Widths are multiplied by the clamped font scale, so a 100dp column becomes
                    // 130dp at scale 1.3. Scales below 1 leave widths unchanged.
                    Text(
                        text = c.title + marker,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        textAlign = if (c.numeric) TextAlign.End else TextAlign.Start,
                        maxLines = 1,
                        modifier = Modifier
                            .width(c.width * scale)
                            .clickable { onSort(c.key) }
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                    )
                }
            }
            HorizontalDivider()
        }
        // `rowKey` must give each row a distinct key, because LazyColumn rejects duplicate keys.
        items(rows, key = rowKey) { row ->
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .combinedClickable(onClick = { onClick(row) }, onLongClick = { onLongClick(row) })
                    .horizontalScroll(hScroll),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When `marker` returns null the strip is transparent but still takes its width,
                // which keeps columns aligned.
                Box(
                    Modifier
                        .width(MARKER_WIDTH)
                        .height(48.dp)
                        .background(marker(row) ?: Color.Transparent),
                )
                columns.forEach { c ->
                    val highlight = c.highlight(row)
                    // The width here must equal the header title width for the same column, or
                    // headers drift out of line with their cells.
                    Box(
                        Modifier
                            .width(c.width * scale)
                            .fillMaxHeight()
                            .heightIn(min = 48.dp)
                            .background(if (highlight) Amber.copy(alpha = 0.22f) else Color.Transparent)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        contentAlignment = if (c.numeric) Alignment.CenterEnd else Alignment.CenterStart,
                    ) {
                        // Wrap (multi-line) so nothing overlaps; the row simply grows taller
                        // when a cell is long or the font size is big.
                        Text(
                            c.text(row),
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (highlight) AmberText else Color.Unspecified,
                            textAlign = if (c.numeric) TextAlign.End else TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                }
            }
            // Each row is followed by its own divider in a lighter outline colour than the
            // header's.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
