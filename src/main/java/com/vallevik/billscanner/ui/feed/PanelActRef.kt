/*
 * Forwards a card, its action and an optional JSON payload to FeedViewModel.act, discarding any
 * result.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import kotlinx.serialization.json.JsonObject

internal class PanelActRef(val vm: FeedViewModel) : (Card, CardAction, JsonObject?) -> Unit {
    override fun invoke(c: Card, a: CardAction, p: JsonObject?) {
        vm.act(c, a, p)
    }
}
