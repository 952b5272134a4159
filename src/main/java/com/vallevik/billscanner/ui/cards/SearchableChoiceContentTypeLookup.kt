/*
 * Maps a list index to its item's content type; out-of-range indexes throw.
 */
package com.vallevik.billscanner.ui.cards

private class SearchableChoiceContentTypeLookup(
  private val contentType: (FormOption) -> Any?,
  private val items: List<FormOption>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
