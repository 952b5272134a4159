package com.vallevik.billscanner.ui.panel

import com.vallevik.billscanner.aoa.model.BillSummaryBody

/** Key for the read-only journal-entry rows in the panel detail screen. */
class ReadOnlySummaryEntryKey(
  private val key: (BillSummaryBody.ProposedEntry.EntryLine) -> Any,
  private val items: List<BillSummaryBody.ProposedEntry.EntryLine>,
) : (Int) -> Any {
  /**
   * Keys from key must be unique across items, since lazy lists reject duplicate keys.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
