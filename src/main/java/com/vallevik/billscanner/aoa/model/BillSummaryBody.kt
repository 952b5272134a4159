/*
 * Models the JSON body of one scanned bill as immutable kotlinx.serialization data classes, with a
 * nested type for each sub-object: vendor, lines, extraction, audit trail, proposed ledger entry,
 * Odoo push, payment and claim. SerialName annotations map the snake_case wire keys onto camelCase
 * properties. Because every constructor parameter has a default, any key may be absent and
 * decoding still yields a value. A few computed getters turn loosely typed fields into
 * display-ready values, and none of them is serialized.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Only total, vendor, lines, extraction and the three field maps are non-null. Missing keys give
 * Money("0"), an empty Vendor, empty collections or default Extraction, so callers can read them
 * without null checks. The field_* maps are keyed by plain strings, so nothing ties a key to a
 * real property name.
 */
@Serializable
data class BillSummaryBody(
    @SerialName("document_id") val documentId: String = "",
    val department: NamedRef? = null,
    val project: NamedRef? = null,
    val vendor: Vendor = Vendor(),
    @SerialName("bill_number") val billNumber: String? = null,
    @SerialName("bill_date") val billDate: String? = null,
    @SerialName("due_date") val dueDate: String? = null,
    val subtotal: Money? = null,
    @SerialName("service_charge") val serviceCharge: Money? = null,
    val tax: Money? = null,
    val total: Money = Money("0"),
    val lines: List<BillLine> = emptyList(),
    @SerialName("arithmetic_ok") val arithmeticOk: Boolean? = null,
    @SerialName("duplicate_of") val duplicateOf: String? = null,
    val extraction: Extraction = Extraction(),
    val stage: String? = null,
    @SerialName("exported_at") val exportedAt: String? = null,
    val exports: Exports? = null,
    val trail: Trail? = null,
    val authorisation: Authorisation? = null,
    @SerialName("status_word") val statusWord: String? = null,
    val tags: List<String>? = null,
    @SerialName("sent_back_note") val sentBackNote: String? = null,
    @SerialName("proposed_entry") val proposedEntry: ProposedEntry? = null,
    val rejection: Rejection? = null,
    @SerialName("field_confidence") val fieldConfidence: Map<String, Double> = emptyMap(),
    @SerialName("field_warnings") val fieldWarnings: Map<String, String> = emptyMap(),
    @SerialName("field_regions") val fieldRegions: Map<String, Region> = emptyMap(),
    val reading: Reading? = null,
    @SerialName("read_failed") val readFailed: ReadFailed? = null,
    @SerialName("read_by") val readBy: ReadBy? = null,
    val odoo: Odoo? = null,
    val payment: Payment? = null,
    val claim: Claim? = null,
) {
    // Name defaults to the empty string, so a bill without vendor data still has a Vendor with a
    // non-null but blank name.
    @Serializable
    data class Vendor(
        val id: String? = null,
        val name: String = "",
        @SerialName("tax_id") val taxId: String? = null,
        @SerialName("is_name") val isName: Boolean? = null,
        val known: Boolean? = null,
    ) {
        /**
         * Only an explicit false turns this off: isName = true gives true, isName = null gives
         * true, and isName = false gives false. A missing is_name key therefore counts as a name.
         */
        val nameIsAName: Boolean get() = isName != false
    }

    // Amount defaults to Money("0") and description to "", while every other field may be null.
    // Quantity is kept as a String, not a number.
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
                // takeIf turns a blank English name such as "  " into null, so whitespace alone
                // never wins over the description.
                val english = nameEnglish?.takeIf { it.isNotBlank() }
                // The fallback is description, which defaults to "", so displayName can still come
                // back empty when both are missing.
                return english ?: description
            }
    }

    // An absent extraction object decodes with language "unknown", confidence 0.0 and pages 1. A
    // zero confidence can therefore mean either not reported or actually zero.
    @Serializable
    data class Extraction(
        val language: String = "unknown",
        val handwritten: Boolean = false,
        val confidence: Double = 0.0,
        @SerialName("model_tier") val modelTier: String? = null,
        val pages: Int = 1,
    )

    // Status defaults to "" rather than null, so a claim object with no status key is still
    // present, with an empty status.
    @Serializable
    data class Claim(
        val status: String = "",
        val claimant: String? = null,
        @SerialName("claimant_key") val claimantKey: String? = null,
        @SerialName("reimbursed_date") val reimbursedDate: String? = null,
        val reference: String? = null,
    )

    // Each export format is an independent nullable string, so one format can be present without
    // the other.
    @Serializable
    data class Exports(
        val csv: String? = null,
        val xlsx: String? = null,
    )

    // readAttempts is decoded as its own integer and is not computed from reads, so the two can
    // disagree. Each step and the Odoo reference stay null until their keys arrive.
    @Serializable
    data class Trail(
        val scanned: Step? = null,
        val confirmed: Step? = null,
        val approved: Step? = null,
        val odoo: InOdoo? = null,
        @SerialName("exported_csv_at")
        val exportedCsvAt: String? = null,
        @SerialName("exported_xlsx_at")
        val exportedXlsxAt: String? = null,
        @SerialName("read_attempts")
        val readAttempts: Int = 0,
        val reads: List<Read> = emptyList(),
    ) {
        /** Reference to the account move created for this bill in Odoo. */
        @Serializable
        data class InOdoo(
            @SerialName("move_id")
            val moveId: Long? = null,
            @SerialName("sent_at")
            val sentAt: String? = null,
        )

        /** One step of the AoA's audit trail. */
        @Serializable
        data class Step(
            val by: String? = null,
            val at: String? = null,
            val note: String? = null,
        )

        /** A single read attempt with its outcome, timing and derived display values. */
        @Serializable
        data class Read(
            val at: String? = null,
            val tier: String? = null,
            val model: String = "",
            val outcome: String = "",
            val position: JsonPrimitive? = null,
            val label: String? = null,
            @SerialName("took_ms")
            val tookMs: JsonPrimitive? = null,
            val stood: JsonPrimitive? = null,
            val reason: String? = null,
            @SerialName("reason_text")
            val reasonText: String? = null,
        ) {
            /**
             * Only a primitive that parses as the boolean true counts. A false, null or missing
             * stood, or any non-boolean content, gives false.
             */
            val hasStood: Boolean
                get() = stood?.booleanOrNull == true

            /** The duration in seconds with one decimal, e.g. "2.3 s"; null when missing or negative. */
            val tookText: String?
                get() {
                    // A value that is not a whole number makes longOrNull return null, and takeIf
                    // rejects negatives, so both cases end at the early return.
                    val ms = tookMs?.longOrNull?.takeIf { it >= 0L } ?: return null
                    // The tenths digit is truncated, not rounded. For 2399 ms the code gives 2399
                    // / 1000 = 2 and 2399 % 1000 / 100 = 3, which is "2.3 s". For 50 ms it gives
                    // "0.0 s".
                    return "${ms / 1000L}.${ms % 1000L / 100L} s"
                }
        }
    }

    // ready defaults to false, so an entry whose ready key is absent reads as not ready. In that
    // case whyNot may carry the explanation or may be null.
    @Serializable
    data class ProposedEntry(
        val ready: Boolean = false,
        @SerialName("why_not") val whyNot: String? = null,
        @SerialName("entry_id") val entryId: String? = null,
        val reference: String? = null,
        val status: String? = null,
        val description: String? = null,
        val confidence: Double? = null,
        val agent: String? = null,
        val rationale: String? = null,
        val lines: List<EntryLine> = emptyList(),
    ) {
        /**
         * A line with no direction key decodes as "debit". Account code and name default to "" and
         * amount to Money("0").
         */
        @Serializable
        data class EntryLine(
            @SerialName("account_code") val accountCode: String = "",
            @SerialName("account_name") val accountName: String = "",
            val amount: Money = Money("0"),
            val direction: String = "debit",
            @SerialName("in_words") val inWords: String? = null,
        )
    }

    // Reason and label default to "", so a rejection object is non-null even when both keys are
    // empty or missing.
    @Serializable
    data class Rejection(
        val reason: String = "",
        val label: String = "",
        val note: String? = null,
        val at: String? = null,
    )

    // Every coordinate defaults to 0.0, so a region with missing keys collapses to a zero-size box
    // at 0,0. This type is shared by BillLine.region and fieldRegions.
    @Serializable
    data class Region(
        val x: Double = 0.0,
        val y: Double = 0.0,
        val w: Double = 0.0,
        val h: Double = 0.0
    )

    /**
     * Progress details; every field is nullable with a null default, so any subset may arrive.
     */
    @Serializable
    data class Reading(
        @SerialName("queued_at") val queuedAt: String? = null,
        @SerialName("started_at") val startedAt: String? = null,
        @SerialName("elapsed_s") val elapsedS: Int? = null,
        val attempt: Int? = null,
        @SerialName("max_attempts") val maxAttempts: Int? = null,
        @SerialName("counting_from") val countingFrom: String? = null,
        @SerialName("deadline_at") val deadlineAt: String? = null,
        val overdue: Boolean? = null,
        @SerialName("waiting_for_model") val waitingForModel: Boolean? = null,
        val message: String? = null,
        val tier: String? = null,
        val label: String? = null,
        @SerialName("tier_started_at") val tierStartedAt: String? = null,
        @SerialName("tier_elapsed_s") val tierElapsedS: Int? = null,
    )

    // Reason and message default to "". Stopped and keptAt stay null unless the body supplies
    // them.
    @Serializable
    data class ReadFailed(
        val reason: String = "",
        val message: String = "",
        val stopped: String? = null,
        @SerialName("kept_at")
        val keptAt: String? = null,
    )

    // Badge, model and tier default to "", while the reason fields and label stay null when
    // absent.
    @Serializable
    data class ReadBy(
        val badge: String = "",
        val model: String = "",
        val tier: String = "",
        val reason: String? = null,
        @SerialName("reason_text")
        val reasonText: String? = null,
        val label: String? = null,
    )

    // This object carries its own moveId, separate from Trail.InOdoo.moveId. Both are nullable
    // Longs filled from different keys, so they can differ.
    @Serializable
    data class Odoo(
        /** Resolved Odoo vendor, if any. */
        val vendor: OdooVendor? = null,
        val status: String? = null,
        @SerialName("move_id")
        val moveId: Long? = null,
        val url: String? = null,
        /** Error message if the push failed. */
        val error: String? = null,
        /** Vendor match candidates; empty when there are none. */
        val candidates: List<OdooCandidate> = emptyList(),
        @SerialName("out_of_step")
        val outOfStep: OutOfStep? = null,
    ) {
        // Message defaults to "", and since may be null even when the object itself is present.
        @Serializable
        data class OutOfStep(
            val message: String = "",
            val since: String? = null,
        )
    }

    // Id defaults to 0L, not null, so a vendor without an id key decodes with id 0. Match defaults
    // to "".
    @Serializable
    data class OdooVendor(
        val id: Long = 0L,
        val name: String = "",
        val match: String = "",
        val confidence: Double? = null,
    )

    // As with OdooVendor, a missing id decodes as 0.
    @Serializable
    data class OdooCandidate(
        val id: Long = 0,
        val name: String = "",
    )

    /**
     * Payment details of the bill. `proposed` holds a suggested payment that has
     * not been recorded yet.
     */
    @Serializable
    data class Payment(
        val state: String? = null,
        val label: String? = null,
        val by: String? = null,
        val date: String? = null,
        val method: String? = null,
        val reference: String? = null,
        val proposed: Proposed? = null,
    ) {
        /**
         * Holds the same state, by and method fields as Payment, plus evidence, all nullable, so a
         * proposal can arrive with any subset filled.
         */
        @Serializable
        data class Proposed(
            val state: String? = null,
            val by: String? = null,
            val method: String? = null,
            val evidence: String? = null,
        )
    }
}
