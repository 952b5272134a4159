package com.vallevik.billscanner.ui.results

import androidx.compose.ui.graphics.Color
import com.vallevik.billscanner.data.db.BillEntity

/**
 * Colour depends only on the bill's status; errorColor is forwarded to statusMarker.
 */
internal class BillStatusColor(private val errorColor: Color) : (BillEntity) -> Color {
    override fun invoke(bill: BillEntity): Color = statusMarker(bill.status, errorColor)
}
