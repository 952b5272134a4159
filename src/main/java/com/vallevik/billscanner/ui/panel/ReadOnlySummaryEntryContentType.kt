package com.vallevik.billscanner.ui.panel

import com.vallevik.billscanner.aoa.model.BillSummaryBody

/** Content-type hint for the read-only journal-entry rows in the panel detail screen. */
class ReadOnlySummaryEntryContentType(
  private val contentType: (BillSummaryBody.ProposedEntry.EntryLine) -> Any?,
  private val items: List<BillSummaryBody.ProposedEntry.EntryLine>,
) : (Int) -> Any? {
  /**
   * Looks up the entry line at index; a null result gives that row no distinct content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
