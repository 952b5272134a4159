/*
 * Orders cards oldest first by their body's asked_at text, using updatedAt when asked_at is
 * missing, not a primitive, or JSON null.
 */
package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card

import kotlin.comparisons.compareValues

import kotlinx.serialization.json.JsonPrimitive

class AskedAtComparator : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int {
        fun key(card: Card): String {
            val asked = card.body["asked_at"] as? JsonPrimitive
            return asked?.contentOrNullSafe() ?: card.updatedAt
        }
        return compareValues(key(a), key(b))
    }
}
