/*
 * Wraps FeedViewModel.hideLocally as a reusable one-argument card callback.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card

internal class HideLocallyRef(val vm: FeedViewModel) : (Card) -> Unit {
    override fun invoke(c: Card) = vm.hideLocally(c)
}
