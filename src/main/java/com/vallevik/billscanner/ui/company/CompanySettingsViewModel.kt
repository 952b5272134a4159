/*
 * Holds the company settings screen's state in four StateFlows, fetched from whatever
 * container.current() returns at each call. Construction runs load(), which fetches one company
 * card. act() sends one card action at a time and then either adopts the returned card or falls
 * back to load(). Failures become a message that stays until messageShown() clears it.
 */
package com.vallevik.billscanner.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.userMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Backs the company settings screen: loads the single `company`-type card and runs its card
 * actions via `repository.act`, then adopts whatever the response returns for that card.
 */
class CompanySettingsViewModel(private val container: AoaContainer) : ViewModel() {

    /**
     * Null until the first fetch lands, and also when the feed holds no company card. A failed
     * fetch keeps the previous value.
     */
    private val _card = MutableStateFlow<Card?>(null)
    val card: StateFlow<Card?> = _card.asStateFlow()

    /**
     * Starts true because init calls load() at once.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** Id of the action currently being sent to the server. */
    private val _busy = MutableStateFlow<String?>(null)
    val busy: StateFlow<String?> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        load()
    }

    fun load() {
        _loading.value = true
        viewModelScope.launch {
            try {
                // Besides this type filter, the check below also drops any card of another type
                // the page returns.
                val page = container.current().feed(FeedQuery(types = listOf("company"), limit = 1))
                _card.value = page.cards.firstOrNull { it.type == "company" }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Company card fetch failed: ${e.message}")
                _message.value = messageOf(e)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Run [action] for [card] and adopt the card the response returns; reload when the response
     * doesn't contain it.
     */
    fun act(card: Card, action: CardAction, payload: JsonObject?) {
        // A tap during an action in flight is refused, not queued, so only one act request runs at
        // a time.
        if (_busy.value != null) {
            _message.value = "Still working on the last action — try again in a moment."
            return
        }
        _busy.value = action.id
        viewModelScope.launch {
            try {
                val result = container.current().act(
                    request = ActionRequest(cardId = card.id, actionId = action.id, payload = payload),
                    idempotencyKey = UUID.randomUUID().toString(),
                )
                // The card is matched by id, so a response that lists only other cards falls
                // through to load().
                val updated = result.cards.firstOrNull { it.id == card.id }
                if (updated != null) {
                    _card.value = updated
                } else {
                    // Server didn't echo the card back; refetch so the surface still reflects reality.
                    load()
                }
                // Set as soon as the action returns, even while a fallback load() is still
                // running.
                _message.value = result.message ?: "Done"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Action ${action.id} failed: ${e.message}")
                _message.value = messageOf(e)
            } finally {
                // Cleared on success, failure and cancellation alike, so the guard above cannot
                // stay stuck.
                _busy.value = null
            }
        }
    }

    fun messageShown() {
        _message.value = null
    }

    private companion object {
        const val TAG = "Company"
        /**
         * A null result leaves message null, so that failure shows no text.
         */
        fun messageOf(e: Exception): String? = e.userMessage()
    }
}
