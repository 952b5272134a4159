package com.vallevik.billscanner.ui.imports

import com.vallevik.billscanner.aoa.model.Card

/** Key for an import card row, looked up by list index. */
class ImportItemKey(
  private val key: (Card) -> Any,
  private val items: List<Card>,
) : (Int) -> Any {
  /**
   * Index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
