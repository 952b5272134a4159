/*
 * Models a bill summary as serializable data: header fields, vendor and customer, line items, tax
 * lines and money totals. SerialName maps the snake_case JSON keys onto Kotlin properties. Each
 * line item derives a display name from its own fields.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes; subtotal and total
 * fall back to Money("0"), while amountDue stays null.
 */
@Serializable
data class BillSummaryBody(
    @SerialName("schema_key") val schemaKey: String = "",
    @SerialName("schema_version") val schemaVersion: Int = 1,

    val title: String = "",
    val language: String? = null,

    @SerialName("project_title") val projectTitle: String? = null,
    @SerialName("project_title_english") val projectTitleEnglish: String? = null,
    @SerialName("project_title_as_written") val projectTitleAsWritten: String? = null,

    val date: String? = null,
    val number: String? = null,
    val currency: String? = null,
    val region: Region? = null,
    val vendor: Vendor = Vendor(),
    val customer: Customer = Customer(),
    val items: List<BillLine> = emptyList(),

    val subtotal: Money = Money("0"),
    @SerialName("tax_lines") val taxLines: List<TaxLine> = emptyList(),
    val total: Money = Money("0"),
    @SerialName("amount_due") val amountDue: Money? = null,
) {
    /**
     * Quantity is held as a String, not a number, and each line may carry its own optional region.
     */
    @Serializable
    data class BillLine(
        @SerialName("line_no") val lineNo: Int? = null,
        val description: String = "",
        val quantity: String? = null,
        @SerialName("unit_price") val unitPrice: Money? = null,
        val amount: Money = Money("0"),
        @SerialName("tax_code") val taxCode: String? = null,
        @SerialName("account_code") val accountCode: String? = null,
        val category: String? = null,
        val confidence: Double? = null,

        val region: Region? = null,
        @SerialName("name_english") val nameEnglish: String? = null,
        @SerialName("name_as_written") val nameAsWritten: String? = null,
    ) {
        // Prefer the English name unless it is missing or blank

        val displayName: String
            get() {
                // takeIf maps a blank English name such as "  " to null, so the elvis falls
                // through.
                val english = nameEnglish?.takeIf { it.isNotBlank() }
                // With nameEnglish "" and description "Milk", this returns "Milk"; the result may
                // still be blank, since description defaults to "".
                return english ?: description
            }
    }
}
