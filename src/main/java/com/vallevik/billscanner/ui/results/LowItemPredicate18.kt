/*
 * Stateless predicate that returns the row's own low-confidence flag unchanged.
 */
package com.vallevik.billscanner.ui.results

internal object LowItemPredicate18 : (ItemRow) -> Boolean {
    override fun invoke(row: ItemRow): Boolean {
        return row.isLowConfidence
    }
}
