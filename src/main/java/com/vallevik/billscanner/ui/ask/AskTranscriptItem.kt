package com.vallevik.billscanner.ui.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.AnswerBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.cards.CardView
import com.vallevik.billscanner.ui.cards.bodyOrNull
import kotlinx.serialization.json.JsonObject

// @Composable item via the invoke operator.
// A question turn gets a top gap (none for the first item); a turn's drafts nest under its
// answer as one conversation unit; a standalone card keeps its own top gap.
// A pending answer shows the pending typing row in its place.
internal class AskTranscriptItem(
    private val items: List<ChatItem>,
    private val cardBusy: Pair<String, String>?,
    private val onAct: (Card, CardAction, JsonObject?) -> Unit,
    private val currentStep: String,
    private val typing: Boolean,
    private val streamingText: String,
    private val onOpenBill: (String) -> Unit,
    private val drafts: Map<String, Card>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Questions and standalone cards get no top gap at index 0, so the list starts flush.
        when (val item = items[index]) {
            is ChatItem.Question -> QuestionBubble(item.card, Modifier.padding(top = if (index == 0) 0.dp else 24.dp))
            is ChatItem.Answer -> {
                // Answers always use an 8dp gap, even at index 0, keeping them close to their
                // question.
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // While pending, only the typing row is shown and the drafts are not rendered.
                    if (item.isPending) {
                        PendingAnswer(currentStep, typing, streamingText)
                    } else {
                        AnswerBubble(item.card, onOpenBill)
                        // Render the answer card's drafts that are present in `drafts` under it.
                        val draftBody = bodyOrNull(item.card, AnswerBody.serializer())
                        // Follows the order of the answer's draft ids. Ids missing from `drafts`
                        // are skipped, duplicates render twice, and a missing body or list shows
                        // nothing.
                        draftBody?.drafts.orEmpty().mapNotNull { drafts[it] }.forEach { d ->
                            CardView(
                                d,
                                onAct,
                                AnswerSourceClickIgnored,
                                Modifier.padding(top = 8.dp),
                                busyActionId = cardBusy?.takeIf { pair -> pair.first == d.id }?.second,
                            )
                        }
                    }
                }
            }
            is ChatItem.Standalone -> CardView(
                item.card,
                onAct,
                StandaloneSourceClickIgnored,
                Modifier.padding(top = if (index == 0) 0.dp else 24.dp),
                busyActionId = cardBusy?.takeIf { pair -> pair.first == item.card.id }?.second,
            )
        }
    }
}
