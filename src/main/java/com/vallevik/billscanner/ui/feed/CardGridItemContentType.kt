package com.vallevik.billscanner.ui.feed

// Content type provider of a feed grid `items(...)` call: maps an index to the content type of its item.
internal class CardGridItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items sharing a content type can reuse each other's compositions.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
