/*
 * Converts a per-page span function into the index-based span callback of a lazy grid, passing the
 * grid's span scope through unchanged.
 */
package com.vallevik.billscanner.ui.imports

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.vallevik.billscanner.aoa.model.ImportBody

private class GroupingEditorItemSpan(private val span: (LazyGridItemSpanScope, ImportBody.PageImage) -> GridItemSpan, private val items: List<ImportBody.PageImage>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
