/*
 * Maps a list index to its item's key; out-of-range indexes throw.
 */
package com.vallevik.billscanner.ui.cards

private class SearchableChoiceKeyLookup(
  private val key: (FormOption) -> Any,
  private val items: List<FormOption>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
