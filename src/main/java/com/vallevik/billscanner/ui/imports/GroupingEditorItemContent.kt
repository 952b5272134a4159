/*
 * Draws one page tile of the grouping editor's lazy grid. It finds the page by grid index, shows
 * its image or a page-number fallback, labels it with its bill number, and toggles the page in a
 * shared selection set on tap. The caller holds the selection and grouping states, so every tile
 * reads and writes the same objects.
 */
package com.vallevik.billscanner.ui.imports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.aoa.model.ImportBody

/**
 * Any index passed to invoke must be a valid position in items, or the lookup throws.
 */
private class GroupingEditorItemContent(
    private val items: List<ImportBody.PageImage>,
    private val container: AppContainer,
    private val enabled: Boolean,
    private val selected: MutableState<Set<Int>>,
    private val groups: MutableState<MutableList<MutableList<ImportBody.PageImage>>?>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val pg = items[index]
        // The caption below adds one to this value, so a returned 0 shows as Bill 1.
        val bill = groups.groupOf(pg.page)
        val url = pg.imageUrl
        // Loads the page image model; stays null when the URL is blank or loading fails.
        val imageModel by produceState<Any?>(initialValue = null, url) {
            value = url.takeIf { it.isNotBlank() }?.let { runCatching { container.aoa.current().imageModel(it) }.getOrNull() }
        }
        // Selection is tracked by page number, not grid index. A selected tile gets a 3 dp border
        // in the primary color, and the others get a 1 dp outline.
        val sel = selected.value.contains(pg.page)
        Box(
            Modifier
                .aspectRatio(0.75f)
                .border(
                    if (sel) 3.dp else 1.dp,
                    if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(6.dp)
                )
                .clickable(enabled = enabled) {
                    val cur = selected.value
                    // A new set is built rather than the old one mutated, so the state gets a
                    // changed value. For example, tapping page 5 turns {2, 5} into {2}, and then
                    // tapping page 3 gives {2, 3}.
                    selected.value = if (pg.page in cur) cur - pg.page else cur + pg.page
                },
            contentAlignment = Alignment.Center,
        ) {
            // Until a model loads, the tile shows a small p.N label in its center.
            if (imageModel != null) {
                AsyncImage(model = imageModel, contentDescription = "Page ${pg.page}", modifier = Modifier.fillMaxSize())
            } else {
                Text("p.${pg.page}", style = MaterialTheme.typography.labelSmall)
            }
            Text(
                "Bill ${bill + 1}",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(2.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
