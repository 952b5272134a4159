package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun LoadMoreRow(loading: Boolean, onLoadMore: () -> Unit, modifier: Modifier = Modifier) {
    // Pill-shaped row that calls onLoadMore; shows a spinner and ignores clicks while loading.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(PillShape)
            .clickable(enabled = !loading, onClick = onLoadMore)
            .testTag("feed-load-more"),
        shape = PillShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = panelBorder(),
    ) {
        // With 12dp padding, the 20dp spinner needs only 44dp, so the 48dp minimum sets the row
        // height while loading.
        Box(modifier = Modifier.padding(12.dp), contentAlignment = Alignment.Center) {
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(
                    text = "Load more",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

private val PillShape = RoundedCornerShape(14.dp)

private val BillCardShape = RoundedCornerShape(16.dp)

/**
 * Bill card item: the inner content is told whether the given width is at least 300dp,
 * and the footer follows it.
 */
@Composable
fun FlowRowScope.billCardItem(
    footer: @Composable () -> Unit,
    inner: @Composable (Boolean) -> Unit,
    maxWidth: Dp,
) {
    Box(modifier = Modifier.padding(end = 8.dp), contentAlignment = Alignment.TopStart) {
        // The flag is true from exactly 300dp up, so 320dp gives true and 299dp gives false.
        inner(maxWidth >= 300.dp)
    }
    // The footer is a separate child of the flow row, outside the padded box, so the flow row
    // places it and may wrap it on its own.
    footer()
}

@Composable
fun FramedRow(content: @Composable () -> Unit) {
    // Clipping to the same shape as the Surface keeps content inside the rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(BillCardShape),
        shape = BillCardShape,
        color = MaterialTheme.colorScheme.surface,
        border = panelBorder(),
    ) {
        content()
    }
}
