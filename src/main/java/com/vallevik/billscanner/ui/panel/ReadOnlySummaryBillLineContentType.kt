package com.vallevik.billscanner.ui.panel

import com.vallevik.billscanner.aoa.model.BillSummaryBody

/** Content-type hint for the read-only summary bill-line rows in the panel detail screen. */
class ReadOnlySummaryBillLineContentType(
  private val contentType: (BillSummaryBody.BillLine) -> Any?,
  private val items: List<BillSummaryBody.BillLine>,
) : (Int) -> Any? {
  /**
   * Looks up the bill line at index; a null result gives that row no distinct content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
