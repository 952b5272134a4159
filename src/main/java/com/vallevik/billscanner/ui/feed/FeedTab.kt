package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery

/**
 * Bottom-nav populations:
 *
 *  - **TO_CHECK**  — scanned bills (`card_stage` READING, READ_FAILED or TO_CHECK).
 *    Wire tab is `scanned`.
 *  - **TO_APPROVE** — bills marked for review (`card_stage=TO_APPROVE`).
 *    Wire tab is `to_approve`.
 *  - **APPROVED**   — bills the user approved (`card_stage=APPROVED`). Wire tab
 *    is `approved`.
 *  - **REPORTS**    — saved reports (`type=report_table`), filtered by `type` with no wire tab.
 *  - **ALL**        — debug-only, unfiltered.
 */
enum class FeedTab(
    val label: String,
    /** `card_type` values for the client-side filter. Empty = no client filter. */
    val types: List<String> = emptyList(),
    /** `card_stage` values for the client-side filter. Empty = no client filter. */
    val stages: List<String> = emptyList(),
    /** Count key for this tab. Defaults to the single stage name, or null when there isn't exactly one. */
    val countKey: String? = stages.singleOrNull(),
    val debugOnly: Boolean = false,
) {
    /**
     * Three stages make the default singleOrNull() null, so the count key is set explicitly.
     */
    TO_CHECK(
        label = "Scanned",
        stages = listOf("READING", "READ_FAILED", "TO_CHECK"),
        countKey = "TO_CHECK",
    ),
    /**
     * Here the count key defaults to "TO_APPROVE" because there is exactly one stage.
     */
    TO_APPROVE(label = "To approve", stages = listOf("TO_APPROVE")),
    APPROVED(label = "Approved", stages = listOf("APPROVED")),

    // Type-based tab: it carries no stages and no count key.
    REPORTS(label = "Reports", types = listOf("report_table")),

    /** Debug-only flat population: no type/stage filter and no wire tab. */
    ALL(label = "All", debugOnly = true);

    /** True if the card passes the client-side type/stage filter. Tabs without filters match everything. */
    fun matches(card: Card): Boolean {
        // Both checks must pass. For example, REPORTS matches any stage as long as the type is
        // report_table.
        val typeOk = types.isEmpty() || card.type in types
        val stageOk = stages.isEmpty() || card.stage in stages
        return typeOk && stageOk
    }

    /** True for the stage tabs (TO_CHECK, TO_APPROVE, APPROVED). */
    val filterable: Boolean get() = this == TO_CHECK || this == TO_APPROVE || this == APPROVED

    /** The bridge `tab=` enum value to send for this tab, or null to omit. */
    val wireTab: String?
        get() = when (this) {
            TO_CHECK -> "scanned"
            TO_APPROVE -> "to_approve"
            APPROVED -> "approved"
            // This `when` has no else branch, so a new tab won't compile until it gets a wire
            // mapping here.
            ALL, REPORTS -> null
        }

    /** True for the bill-only stages TO_APPROVE and APPROVED. */
    val showsBillsOnly: Boolean get() = this == TO_APPROVE || this == APPROVED

    /**
     * The period selected on entry. TO_APPROVE starts with [PeriodSelection.None] (no date
     * clause); every other tab lands on **Today**.
     */
    val defaultPeriod: PeriodSelection
        get() = when (this) {
            // The else branch means any tab added later lands on Today.
            TO_APPROVE       -> PeriodSelection.None
            else             -> PeriodSelection.Today
        }

    /**
     * Build the [FeedQuery] for one page of this tab from the active filter bar. The wire tab is
     * omitted when a [session] is given; sections and chosen chips are merged into one list.
     */
    fun query(
        cursor: String? = null,
        session: String? = null,
        filter: BillFilter? = null,
    ): FeedQuery = FeedQuery(
        types = types,
        stage = stages,
        tab = wireTab.takeIf { session == null },
        session = session,
        cursor = cursor,
        limit = PAGE_SIZE,
        q = filter?.q?.trim()?.takeIf { it.isNotEmpty() },
        period = when (filter?.period) {
            PeriodSelection.Today -> "today"
            PeriodSelection.ThisWeek -> "this_week"
            PeriodSelection.ThisMonth -> "this_month"
            PeriodSelection.LastMonth -> "last_month"
            PeriodSelection.ThisYear -> "this_year"
            // Month, Year and Custom send no named period. Their values travel in `month`, `year`
            // or `billFrom`/`billTo` instead, and a null filter sends no period at all.
            PeriodSelection.None, is PeriodSelection.Month, is PeriodSelection.Year, is PeriodSelection.Custom, null -> null
        },
        month = (filter?.period as? PeriodSelection.Month)?.yyyyMm,
        year = (filter?.period as? PeriodSelection.Year)?.yyyy,
        billFrom = (filter?.period as? PeriodSelection.Custom)?.from,
        billTo = (filter?.period as? PeriodSelection.Custom)?.to,
        // Chips merge into the `filters` param, sections first, then chosen chips.
        filters = (filter?.sections ?: emptyList()) + (filter?.chosen ?: emptyList()),
        dateBasis = filter?.dateBasis,
    )

    /**
     * PAGE_SIZE is sent as `limit` on every page, and the next page starts from the cursor sent as
     * `before`.
     */
    companion object {
        /** Page size for feed queries. */
        const val PAGE_SIZE = 25

        /** Tabs the bottom nav renders. */
        fun visible(showAll: Boolean): List<FeedTab> =
            values().filter { showAll || !it.debugOnly }
    }
}
