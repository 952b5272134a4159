package com.vallevik.billscanner.ui.panel

import com.vallevik.billscanner.aoa.model.BillSummaryBody

/** Key for the read-only summary bill-line rows in the panel detail screen. */
class ReadOnlySummaryBillLineKey(
  private val key: (BillSummaryBody.BillLine) -> Any,
  private val items: List<BillSummaryBody.BillLine>,
) : (Int) -> Any {
  /**
   * Keys from key must be unique across items, since lazy lists reject duplicate keys.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
