/*
 * Maps every page to null, giving all pages the same value.
 */
package com.vallevik.billscanner.ui.imports

import com.vallevik.billscanner.aoa.model.ImportBody

private object GroupingEditorNoKey : (ImportBody.PageImage) -> Any? {
    override fun invoke(item: ImportBody.PageImage): Any? = null
}
