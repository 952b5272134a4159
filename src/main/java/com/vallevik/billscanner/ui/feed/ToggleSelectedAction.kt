/*
 * Toggles selection of one card by passing its id to FeedViewModel.toggleSelected.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card

internal class ToggleSelectedAction(val vm: FeedViewModel, val card: Card) : () -> Unit {
    override fun invoke() {
        vm.toggleSelected(card.id)
    }
}
