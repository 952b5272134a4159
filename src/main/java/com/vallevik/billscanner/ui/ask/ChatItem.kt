package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.Card

/** A chat row built from a card: a question, an answer (possibly pending), or a standalone card. */
internal sealed interface ChatItem {
    data class Question(val card: Card) : ChatItem
    /**
     * Data-class equality includes isPending, so pending and settled answers for the same card
     * differ.
     */
    data class Answer(val card: Card, val isPending: Boolean) : ChatItem
    data class Standalone(val card: Card) : ChatItem
}
