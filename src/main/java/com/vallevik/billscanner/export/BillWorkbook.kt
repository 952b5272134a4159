/*
 * Turns stored bills and their line items into two sheet descriptions, "Bills" and "Items", for
 * XlsxWriter to render. Bills are sorted first, and that order fixes the item order, so each item
 * sits in the same sequence as its parent bill. The small cell builders map nullable database
 * values to typed cells, with an empty cell whenever a value is missing. Column widths are
 * estimated last from the finished rows.
 */
package com.vallevik.billscanner.export

import com.vallevik.billscanner.data.Money
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.ItemEntity
import com.vallevik.billscanner.data.toBigDecimalExact
import com.vallevik.billscanner.export.XlsxWriter.Cell
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Assembles the "Bills" and "Items" sheets.
 *
 * Amounts are written as exact decimals, not Doubles.
 */
object BillWorkbook {

    /**
     * Indices into this list must match the cell order built for each bill row; SUMMED_COLUMNS
     * depends on Subtotal being index 8.
     */
    private val BILL_HEADERS = listOf(
        "Bill ID", "Date", "Vendor",
        "Bill No", "Purpose", "Category", "Language", "Handwritten", "Subtotal", "Discount", "Tax", "Total", "Currency", "Status", "Confidence", "Image file name",
    )

    private val ITEM_HEADERS = listOf(
        "Bill ID", "Date", "Vendor",
        "Item (as written)", "Item (English)", "Item type", "Quantity", "Unit", "Unit price", "Line total", "Confidence",
    )

    /** Columns holding summable amounts in [BILL_HEADERS]: Subtotal through Total. */
    private val SUMMED_COLUMNS = 8..11

    /**
     * Both input lists may arrive in any order. An item whose billId matches no bill is dropped.
     */
    fun sheets(unsortedBills: List<BillEntity>, unsortedItems: List<ItemEntity>): List<XlsxWriter.Sheet> {
        // Ordered by bill date ascending; null date last, then by id.
        val bills = unsortedBills.sortedWith(compareBy({ it.billDate == null }, { it.billDate }, { it.id }))
        // Maps each bill id to its position in the sorted list. If ids repeat, the later position
        // wins.
        val rowOfBill = bills.mapIndexed { index, bill -> bill.id to index }.toMap()
        // Filtering on the map keys means getValue below cannot throw. Items of one bill follow
        // their bill's row order, then their own position.
        val items = unsortedItems
            .filter { it.billId in rowOfBill }
            .sortedWith(compareBy({ rowOfBill.getValue(it.billId) }, { it.position }))

        val billRows = bills.map { bill ->
            listOf(
                Cell.Number(BigDecimal.valueOf(bill.id)),
                date(bill.billDate),
                text(bill.vendor),
                text(bill.billNumber),
                text(bill.billPurpose),
                text(bill.category),
                text(bill.language),
                text(bill.isHandwritten?.let { if (it) "Yes" else "No" }),
                money(bill.subtotalMinor, bill.currency),
                money(bill.discountMinor, bill.currency),
                money(bill.taxMinor, bill.currency),
                money(bill.totalMinor, bill.currency),
                text(bill.currency),
                text(bill.status.name),
                percent(bill.overallConfidence),
                text(File(bill.imagePath).name),
            )
        }

        // Trailer row: SUM() formulas over the amount columns, with the computed total cached.
        // No formulas are written when there are no bills.
        val totalRow = BILL_HEADERS.indices.map { column ->
            when {
                // Column 0 holds the "Total" label, and the trailer has no id.
                column == 0 -> Cell.Text("Total", XlsxWriter.Style.TEXT_BOLD)
                column in SUMMED_COLUMNS && bills.isNotEmpty() -> {
                    // Starting at row 2 assumes the headers take row 1. With 3 bills, the range
                    // covers rows 2 to 4 of that column.
                    val ref = "${XlsxWriter.columnName(column)}2:${XlsxWriter.columnName(column)}${billRows.size + 1}"
                    // The cached sum uses the same cells the formula covers, so the value shown
                    // before recalculation matches.
                    Cell.Formula("SUM($ref)", sumOf(billRows, column), XlsxWriter.Style.MONEY_BOLD)
                }
                else -> Cell.Empty
            }
        }

        val billById = bills.associateBy { it.id }
        // Each item's bill supplies its date, vendor and currency, so an item's money uses its
        // bill's currency.
        val itemSheetRows = items.filter { it.billId in billById }.map { item ->
            val bill = billById.getValue(item.billId)
            listOf(
                Cell.Number(BigDecimal.valueOf(item.billId)),
                date(bill.billDate),
                text(bill.vendor),
                text(item.nameAsWritten),
                text(item.nameEnglish),
                text(item.itemType),
                // An absent quantity leaves the cell empty.
                item.quantity?.let { Cell.Number(it.toBigDecimalExact()) } ?: Cell.Empty,
                text(item.unit),
                money(item.unitPriceMinor, bill.currency),
                money(item.lineTotalMinor, bill.currency),
                percent(item.confidence),
            )
        }

        return listOf(
            XlsxWriter.Sheet("Bills", columns(BILL_HEADERS, billRows), billRows + listOf(totalRow)),
            XlsxWriter.Sheet("Items", columns(ITEM_HEADERS, itemSheetRows), itemSheetRows),
        )
    }

    // --- Cell builders --------------------------------------------------------------

    private fun text(value: String?): Cell = if (value.isNullOrBlank()) Cell.Empty else Cell.Text(value)

    /**
     * Yields an empty cell whenever Money.fromMinor returns null.
     */
    private fun money(minor: Long?, currency: String?): Cell =
        Money.fromMinor(minor, currency)?.let { Cell.Number(it, XlsxWriter.Style.MONEY) } ?: Cell.Empty

    /**
     * Confidence is written as its exact decimal value, with percent style applied on top.
     */
    private fun percent(value: Double?): Cell =
        value?.let { Cell.Number(it.toBigDecimalExact(), XlsxWriter.Style.PERCENT) } ?: Cell.Empty

    private fun date(value: String?): Cell {
        if (value.isNullOrBlank()) return Cell.Empty
        // Trims surrounding spaces before parsing, but the fallback keeps the untrimmed text.
        return runCatching { Cell.Date(LocalDate.parse(value.trim())) }
            .getOrElse {
                // Keep the original text when it isn't an ISO date.
                Cell.Text(value)
            }
    }

    /**
     * Only Number cells count, so empty amounts add nothing. With no numbers at all, the sum is
     * zero.
     */
    private fun sumOf(rows: List<List<Cell>>, column: Int): BigDecimal =
        rows.mapNotNull { (it[column] as? Cell.Number)?.value }.fold(BigDecimal.ZERO, BigDecimal::add)

    // --- Column widths --------------------------------------------------------------

    /**
     * Approximate natural width: the longest cell, including the header, plus padding,
     * clamped to 8..50 characters.
     */
    private fun columns(headers: List<String>, rows: List<List<Cell>>): List<XlsxWriter.Column> =
        headers.mapIndexed { column, header ->
            val longest = rows.maxOfOrNull { cellLength(it[column]) } ?: 0
            // Example: a longest cell of 60 gives 62, clamped to 50; the header "Tax" with no rows
            // gives 5, raised to 8.
            XlsxWriter.Column(header, (maxOf(longest, header.length) + 2).coerceIn(8, 50))
        }

    /**
     * Numbers count their plain digits plus 3. Dates count 10, the length of an ISO date. Formulas
     * and empty cells count 0.
     */
    private fun cellLength(cell: Cell): Int = when (cell) {
        is Cell.Text -> cell.value.length
        is Cell.Number -> cell.value.toPlainString().length + 3
        is Cell.Date -> 10
        else -> 0
    }
}
