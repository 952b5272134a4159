/*
 * Finishes the card's scan trace labelled "on screen"; cards with no document id are skipped.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.aoa.model.Card

internal suspend fun finishOnScreenTrace(card: Card) {
    card.documentId()?.let { ScanTrace.finish(it, "on screen") }
}
