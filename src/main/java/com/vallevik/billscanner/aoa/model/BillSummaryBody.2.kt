package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a body that lacks any key;
 * absent keys become null, empty collections or a default-constructed object. Unless the format
 * encodes defaults, properties still at their default are omitted on encoding.
 */
@Serializable
data class BillSummaryBody(
    val documentId: String = "",
    val department: NamedRef? = null,
    val project: NamedRef? = null,
    val vendor: Vendor = Vendor(),
    val billNumber: String? = null,
    val billDate: String? = null,
    val dueDate: String? = null,
    val subtotal: Money? = null,
    val serviceCharge: Money? = null,
    val tax: Money? = null,
    val total: Money = Money(),
    val lines: List<BillLine> = emptyList(),
    val arithmeticOk: Boolean? = null,
    val duplicateOf: String? = null,
    val extraction: Extraction = Extraction(),
    val stage: String? = null,
    val exportedAt: String? = null,
    val exports: Exports? = null,
    val trail: Trail? = null,
    val authorisation: Authorisation? = null,
    val statusWord: String? = null,
    val tags: List<String>? = null,
    val sentBackNote: String? = null,
    val proposedEntry: ProposedEntry? = null,
    val rejection: Rejection? = null,
    val fieldConfidence: Map<String, Double> = emptyMap(),
    val fieldWarnings: Map<String, String> = emptyMap(),
    val fieldRegions: Map<String, Region> = emptyMap(),
    val reading: Reading? = null,
    val readFailed: ReadFailed? = null,
    val readBy: ReadBy? = null,
    val odoo: Odoo? = null,
    val payment: Payment? = null,
    val claim: Claim? = null,
)
