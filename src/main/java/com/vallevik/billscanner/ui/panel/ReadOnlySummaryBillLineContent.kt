/*
 * Composes the bill line at a list index as a KeyValueRow showing its display name against its
 * formatted amount.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.ui.cards.KeyValueRow

/** Composes one bill line as a name/amount row. */
class ReadOnlySummaryBillLineContent(
  private val items: List<BillSummaryBody.BillLine>,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, since List indexing throws otherwise.
    items[index].let { line ->
      KeyValueRow(line.displayName, line.amount.format())
    }
  }
}
