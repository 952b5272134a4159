/*
 * Forwards each chosen tab to vm.select as a single-argument callback.
 */
package com.vallevik.billscanner.ui.feed

internal class TabSelector(private val vm: FeedViewModel) : (FeedTab) -> Unit {
    override fun invoke(tab: FeedTab) { vm.select(tab) }
}
