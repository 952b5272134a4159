package com.vallevik.billscanner.ui.results

import androidx.compose.ui.graphics.Color
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.ui.Amber

/**
 * Colour depends only on the bill's status; errorColor is forwarded to statusMarker.
 */
internal class BillStatusColor(private val errorColor: Color) : (BillEntity) -> Color {
    override fun invoke(bill: BillEntity): Color = statusMarker(bill.status, errorColor)
}

/** The row marker of a status: failed in the error colour, review in amber, unread in grey. */
internal fun statusMarker(status: BillStatus, errorColor: Color): Color = when (status) {
    BillStatus.FAILED -> errorColor
    BillStatus.NEEDS_REVIEW -> Amber
    BillStatus.PENDING, BillStatus.PROCESSING -> Color.Gray
    BillStatus.DONE -> Color.Transparent
}
