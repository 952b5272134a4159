package com.vallevik.billscanner.ui.panel

/** Journal-entry summary rows do not use content-type reuse buckets. */
object ReadOnlySummaryEntryContentTypeNull : (Any?) -> Nothing? {
  /**
   * Every row gets null, so all rows share one reuse pool.
   */
  override fun invoke(item: Any?): Nothing? = null
}
