/*
 * Adapts a view model and one card into a two-argument callback that forwards each card action and
 * its optional payload to vm.act.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import kotlinx.serialization.json.JsonObject

internal class CardActionHandler(private val vm: FeedViewModel, private val card: Card) : (CardAction, JsonObject?) -> Unit {
    override fun invoke(action: CardAction, payload: JsonObject?) { vm.act(card, action, payload) }
}
