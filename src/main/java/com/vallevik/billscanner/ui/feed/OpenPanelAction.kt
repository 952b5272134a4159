/*
 * Opens the panel on the given checkable cards, starting at the tapped card.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.runtime.MutableState
import com.vallevik.billscanner.aoa.model.Card

internal class OpenPanelAction(
    val checkable: List<Card>,
    val panelCards: MutableState<List<Card>>,
    val card: Card,
    val panelStart: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        panelCards.value = checkable
        // If no card in the list has this card's id, the panel starts at index 0.
        panelStart.value = checkable.indexOfFirst { it.id == card.id }.coerceAtLeast(0)
    }
}
