/*
 * Renders one row of a lazy list of conversation cards as a full-width text button. invoke takes
 * the card at the given index and decodes its body as a ConversationBody. It uses the resulting
 * conversation id to enable the button, to build its click handler and to bold the row whose id
 * equals current.
 */
package com.vallevik.billscanner.ui.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.ConversationBody
import com.vallevik.billscanner.ui.cards.bodyOrNull

class ConversationHistoryItem(
    private val items: List<Card>,
    private val onOpen: (String) -> Unit,
    private val current: String?,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index]
        val parsed = card.bodyOrNull(ConversationBody.serializer())
        // A null id, including when parsed is null, disables the button and keeps the title at
        // normal weight, since both checks test id != null.
        val id = parsed?.conversationId
        TextButton(
            // Click handler is rebuilt only when the conversation id or callback changes
            onClick = remember(id, onOpen) { HistoryItemOpen(id, onOpen) },
            modifier = Modifier.fillMaxWidth(),
            enabled = id != null,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Uses the parsed title unless it is null or blank, so a body titled "  " shows
                // card.title instead.
                Text(
                    parsed?.title?.takeIf { it.isNotBlank() } ?: card.title,
                    fontWeight = if (id != null && id == current) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count line is shown only when turns is non-null; turns = 3 renders "3
                // question(s)".
                parsed?.turns?.let { t ->
                    Text(
                        "$t question(s)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
