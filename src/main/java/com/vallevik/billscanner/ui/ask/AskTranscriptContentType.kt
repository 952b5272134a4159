package com.vallevik.billscanner.ui.ask

// Transcript items declare no content type.
internal class AskTranscriptContentType(
    private val items: List<ChatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
