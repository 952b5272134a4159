package com.vallevik.billscanner.ui.feed

// Key provider of a feed grid `items(...)` call: maps an index to the key of its item.
internal class CardGridItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key must be unique within the grid; Compose rejects duplicate keys.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
