/*
 * Composes the card at a list index as an ImportCardView, passing the shared busy flag and select
 * and dismiss callbacks built from the view model and that card.
 */
package com.vallevik.billscanner.ui.imports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.vallevik.billscanner.aoa.model.Card

/** Composes one import card row; its callbacks are remembered per view model and card. */
class ImportItemContent(
  private val items: List<Card>,
  private val vm: ImportViewModel,
  private val busy: State<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val c = items[index]
    val isBusy by busy
    // Keyed on vm and c, the same callback objects survive recomposition until the view model or
    // card changes.
    val onSelect = remember(vm, c) {
      ImportCardOnSelect(vm, c)
    }
    val onDismiss = remember(vm, c) {
      ImportCardOnDismiss(vm, c)
    }
    ImportCardView(
      card = c,
      busy = isBusy,
      onSelect = onSelect,
      onDismiss = onDismiss,
    )
  }
}
