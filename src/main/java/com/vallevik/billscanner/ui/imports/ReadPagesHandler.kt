/*
 * Binds a view model and a card, so a later call with page groups forwards both to readPages.
 */
package com.vallevik.billscanner.ui.imports

import com.vallevik.billscanner.aoa.model.Card

private class ReadPagesHandler(
    private val vm: ImportViewModel,
    private val card: Card,
) : (List<List<Int>>) -> Unit {
    override fun invoke(groups: List<List<Int>>) {
        vm.readPages(card, groups)
    }
}
