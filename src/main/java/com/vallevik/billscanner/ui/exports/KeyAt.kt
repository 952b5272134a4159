/*
 * Adapts a per-item key function to index lookup; indexes outside items throw.
 */
package com.vallevik.billscanner.ui.exports

private class KeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
