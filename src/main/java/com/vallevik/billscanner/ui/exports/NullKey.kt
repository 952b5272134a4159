package com.vallevik.billscanner.ui.exports

// Default item key: none, so the list falls back to item positions.
private object NullKey : (Any) -> Any? {
    /**
     * Ignores the item, so every item gets the same null key.
     */
    override fun invoke(item: Any): Any? = null
}
