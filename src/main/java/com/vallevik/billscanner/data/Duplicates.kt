package com.vallevik.billscanner.data

import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.db.BillEntity

/**
 * Duplicate detection: compare vendor + bill date + total + bill number.
 * Flag but never delete — a duplicate keeps its own record and just links to the
 * earlier one it duplicates.
 */
object Duplicates {

    /**
     * Pure comparison: a duplicate uses the same currency, a matching, non-null total,
     * and agreeing bill-number/bill-date fields (a present-but-different value
     * disqualifies; a missing one does not), then a normalized vendor or bill-number
     * match. An unknown total is never treated as a match.
     */
    fun isDuplicate(a: BillEntity, b: BillEntity): Boolean {
        // A bill never counts as a duplicate of itself.
        if (a.id == b.id) return false
        val ta = a.totalMinor
        val tb = b.totalMinor
        // Totals are compared first, and a null total on either side rules out a match.
        if (ta == null || tb == null || ta != tb) return false
        if (!a.currency.equals(b.currency, ignoreCase = true)) return false

        val number = key(a.billNumber)
        val otherNumber = key(b.billNumber)
        val date = key(a.billDate)
        val otherDate = key(b.billDate)
        if (number != null && otherNumber != null && number != otherNumber) return false
        if (date != null && otherDate != null && date != otherDate) return false

        // Blank or absent vendors give a null key, so two blank vendors do not match.
        val vendorMatch = key(a.vendor) != null && key(a.vendor) == key(b.vendor)
        val numberMatch = number != null && number == otherNumber
        return vendorMatch || numberMatch
    }

    /**
     * Re-evaluates duplicate flags for [billId]:
     *  - the first earlier same-total bill satisfying [isDuplicate] → link here;
     *  - later unlinked, undismissed bills that match → link them to this bill's root.
     * Respects [BillEntity.duplicateDismissed] (a user-kept duplicate is never re-flagged).
     */
    suspend fun check(db: AppDatabase, billId: Long) {
        val dao = db.billDao()
        val bill = dao.getById(billId) ?: return
        val total = bill.totalMinor
        val sameTotal = if (total == null) {
            emptyList() // unknown total → no duplicate candidates
        } else {
            dao.readBillsWithTotal(total, billId).filter { isDuplicate(bill, it) }
        }

        // Linking to the earlier bill's own duplicateOf keeps links one level deep. If bill 5
        // already points at 3, a match on 5 links here to 3.
        val earliest = sameTotal.firstOrNull { it.id < bill.id }
        var root = bill.duplicateOf
        if (!bill.duplicateDismissed) {
            val link = earliest?.let { it.duplicateOf ?: it.id }
            // Writes only on change. A null link clears the flag when no earlier match remains.
            if (bill.duplicateOf != link) dao.setDuplicateOf(billId, link)
            root = link
        }

        // Later bills that duplicate this bill → point at the root anchor.
        sameTotal.filter {
            // Later bills that already have a link, or were kept by the user, are left untouched.
            it.id > bill.id && it.duplicateOf == null && !it.duplicateDismissed
        }.forEach { dao.setDuplicateOf(it.id, root ?: bill.id) }
    }

    /** Trim + lowercase + collapse whitespace; null for blank/absent fields. */
    private fun key(s: String?): String? =
        s?.trim()?.lowercase()?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() }
}
