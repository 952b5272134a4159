package com.vallevik.billscanner.ui.results

import com.vallevik.billscanner.data.LOW_CONFIDENCE
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.ItemEntity

/** An item together with the bill it belongs to. */
data class ItemRow(val item: ItemEntity, val bill: BillEntity) {
    /** A missing confidence is never low. */
    val isLowConfidence: Boolean get() = item.confidence?.let { it < LOW_CONFIDENCE } == true
}
