/*
 * Adapts a per-page content-type function to the index-based form a lazy grid asks for, looking up
 * each index in items.
 */
package com.vallevik.billscanner.ui.imports

import com.vallevik.billscanner.aoa.model.ImportBody

private class GroupingEditorItemContentType(private val contentType: (ImportBody.PageImage) -> Any?, private val items: List<ImportBody.PageImage>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
