/*
 * Colours an item row by its bill's status through the shared statusMarker mapping.
 */
package com.vallevik.billscanner.ui.results

import androidx.compose.ui.graphics.Color

internal class ItemRowStatusColor(private val errorColor: Color) : (ItemRow) -> Color {
    override fun invoke(row: ItemRow): Color = statusMarker(row.bill.status, errorColor)
}
