/*
 * Renders the suggestion chip for one lazy-list index and reports its text to onPick when tapped.
 * The chip's width is capped at widest read as dp, so 240f allows at most 240.dp.
 */
package com.vallevik.billscanner.ui.ask

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// One suggestion chip per list item; its width is capped at `widest`.
internal class AskSuggestionChipItem(
    private val items: List<String>,
    private val widest: Float,
    private val onPick: (String) -> Unit,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        val s = items[index]
        // Keyed on onPick and the text, so the same click lambda is kept across recompositions
        // until either changes.
        AssistChip(
            onClick = remember(onPick, s) { { onPick(s) } },
            label = { SuggestionLabel(s) },
            modifier = Modifier
                .widthIn(max = widest.dp)
                .testTag("ask-suggestion"),
            enabled = enabled,
        )
    }
}
