/*
 * Adapts a two-argument key function to the index-only key lambda lazy lists take.
 */
package com.vallevik.billscanner.ui.ask

internal class AskTranscriptItemKey(
    private val key: (Int, ChatItem) -> Any,
    private val items: List<ChatItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
