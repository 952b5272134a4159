/*
 * Returns the draft card for the pending slug, or null if no slug is pending or no draft exists.
 */
package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.Card

private object PendingLookup {
    fun lookup(drafts: Map<String, Card>, pendingSlug: String?): Card? =
        pendingSlug?.let { drafts[it] }
}
