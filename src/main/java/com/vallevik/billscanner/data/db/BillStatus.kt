/*
 * The processing states a bill moves through, stored by name in `bills.status`.
 */
package com.vallevik.billscanner.data.db

enum class BillStatus {
    PENDING, PROCESSING, DONE, NEEDS_REVIEW, FAILED
}
