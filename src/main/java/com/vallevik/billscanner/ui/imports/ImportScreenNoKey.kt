/*
 * Maps every card to null, giving all cards the same value.
 */
package com.vallevik.billscanner.ui.imports

import com.vallevik.billscanner.aoa.model.Card

private object ImportScreenNoKey : (Card) -> Any? {
    override fun invoke(card: Card): Any? = null
}
