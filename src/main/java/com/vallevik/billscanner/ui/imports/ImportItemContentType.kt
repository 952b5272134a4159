/*
 * Maps a list index to the content-type hint that contentType gives for the card at that position
 * in items.
 */
package com.vallevik.billscanner.ui.imports

import com.vallevik.billscanner.aoa.model.Card

/** Content-type hint for [ImportCardView] rows. */
class ImportItemContentType(
  private val contentType: (Card) -> Any?,
  private val items: List<Card>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
