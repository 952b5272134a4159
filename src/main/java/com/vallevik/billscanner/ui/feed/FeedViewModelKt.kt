package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction

/** Date bases for the feed: the bill's own date or the date it was scanned. */
const val DATE_BASIS_BILL = "bill"
const val DATE_BASIS_SCANNED = "scanned"
private const val EXPORTS_FOLDER = "Downloads/BillScanner"
const val SELECTION_KEY = "card_ids"

/** Delay before the tab's cards are fetched again. */
private const val TAB_CARD_REFETCH_MS = 1_000L

/**
 * The order of stages on the Scanned tab. Cards in any other stage come after these,
 * keeping their own order.
 */
private val SCANNED_STAGE_ORDER =
    listOf(
        "READING",
        "READ_FAILED",
        "TO_CHECK",
    )

/**
 * The Scanned label on the tab strip: the count, marked `+` when there are more, and a
 * `reading N` clause while files are still being read.
 */
fun scannedTabLabel(
    label: String,
    count: Int,
    more: Boolean,
    readingCount: Int,
): String {
    // For example, label "Scanned", count 20, more true and readingCount 2 give "Scanned 20+ ·
    // reading 2".
    val base = "$label $count${if (more) "+" else ""}"
    return if (readingCount > 0) "$base · reading $readingCount" else base
}

/**
 * Cards are ranked by their place in SCANNED_STAGE_ORDER.
 */
fun scannedOrder(cards: List<Card>): List<Card> =
    cards.sortedWith(
        compareBy {
            // indexOf gives -1 for a stage not in the list. Mapping -1 to size (3) puts those
            // cards after READING (0), READ_FAILED (1) and TO_CHECK (2). sortedWith is stable, so
            // they keep their order.
            SCANNED_STAGE_ORDER.indexOf(it.stage).let { i ->
                if (i < 0) SCANNED_STAGE_ORDER.size else i
            }
        },
    )

/**
 * The filter in force on a tab, defaulting to the tab's own period.
 */
fun Map<FeedTab, BillFilter>.forTab(tab: FeedTab): BillFilter =
    this[tab] ?: BillFilter(period = tab.defaultPeriod)

/**
 * Whether an edit action lays its form beside the card's source: only when the action asks
 * for it and the card has an image among its source links.
 */
fun wantsSourceBeside(
    card: Card,
    action: CardAction,
): Boolean = action.needsForm && action.editsBesideSource && card.sourceLinks.any { it.isImage() }
