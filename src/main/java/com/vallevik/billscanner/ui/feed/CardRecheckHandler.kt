/*
 * Binds one card to a no-argument callback that calls vm.recheckCard on it.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card

internal class CardRecheckHandler(private val vm: FeedViewModel, private val card: Card) : () -> Unit {
    override fun invoke() { vm.recheckCard(card) }
}
