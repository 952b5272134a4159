/*
 * Binds a view model and card into a no-argument callback that discards that card.
 */
package com.vallevik.billscanner.ui.imports

import com.vallevik.billscanner.aoa.model.Card

private class DiscardHandler(
    private val vm: ImportViewModel,
    private val card: Card,
) : () -> Unit {
    override fun invoke() {
        vm.discard(card)
    }
}
