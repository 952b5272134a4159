package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import kotlinx.serialization.json.JsonObject

/** Reference to [FeedViewModel.act], leaving its last parameter at the default. */
internal class CardActRef(val vm: FeedViewModel) : (Card, CardAction, JsonObject?) -> Unit {
    /**
     * The expression body returns what vm.act returns, so that must be Unit to match the type.
     */
    override fun invoke(c: Card, a: CardAction, p: JsonObject?) = vm.act(c, a, p)
}
