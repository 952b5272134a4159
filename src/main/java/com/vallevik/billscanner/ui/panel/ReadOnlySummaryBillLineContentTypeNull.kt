package com.vallevik.billscanner.ui.panel

/** Bill-line rows do not use content-type reuse buckets. */
object ReadOnlySummaryBillLineContentTypeNull : (Any?) -> Nothing? {
  /**
   * Every row gets null, so all rows share one reuse pool.
   */
  override fun invoke(item: Any?): Nothing? = null
}
