package com.vallevik.billscanner.ui.edit

import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.ReviewNeededBody
import com.vallevik.billscanner.ui.cards.bodyOrNull

/**
 * Works out the verdict on the figures of [card].
 *
 * An edited card only gets a [FiguresTone.STALE] verdict, since the server checks the figures
 * again when the card is confirmed.
 */
fun figuresVerdict(card: Card, edited: Boolean = false): FiguresVerdict? = when {
    // Checked first, so an edited card always gets STALE, whatever its type or body says.
    edited -> FiguresVerdict(
        FiguresTone.STALE,
        "Edited. The server checks the figures again when this is confirmed.",
    )

    // A missing body or a blank explanation gives null rather than a PROBLEM verdict with an empty
    // message.
    card.type == "review_needed" ->
        bodyOrNull(card, ReviewNeededBody.serializer())
            ?.explanation
            ?.takeIf { it.isNotBlank() }
            ?.let { FiguresVerdict(FiguresTone.PROBLEM, it) }

    // A missing body or a null arithmeticOk gives no verdict at all.
    card.type == "bill_summary" ->
        bodyOrNull(card, BillSummaryBody.serializer())?.arithmeticOk?.let { verified ->
            if (verified) {
                FiguresVerdict(FiguresTone.OK, "The figures on this bill add up.")
            } else {
                FiguresVerdict(FiguresTone.PROBLEM, "The figures on this bill do not add up.")
            }
        }

    else -> null
}
