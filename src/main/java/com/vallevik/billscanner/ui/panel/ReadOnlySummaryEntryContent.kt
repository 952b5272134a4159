/*
 * Composes the journal entry line at a list index as body-medium text with 3 dp vertical padding.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.BillSummaryBody

/** Composes one journal line; uses its in-words text when present, else account, direction and amount. */
class ReadOnlySummaryEntryContent(
  private val items: List<BillSummaryBody.ProposedEntry.EntryLine>,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The fallback reads account name, a colon, then direction and formatted amount separated by a
    // space; a non-null inWords is shown as it stands instead.
    items[index].let { entry ->
      Text(
        text = entry.inWords ?: "${entry.accountName}: ${entry.direction} ${entry.amount.format()}",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 3.dp),
      )
    }
  }
}
