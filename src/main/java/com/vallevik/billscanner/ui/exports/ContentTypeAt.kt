/*
 * Adapts a per-item content-type function to index lookup; indexes outside items throw.
 */
package com.vallevik.billscanner.ui.exports

private class ContentTypeAt(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
