/*
 * Supplies a contentType function that gives null for every item.
 */
package com.vallevik.billscanner.ui.feed

// Default contentType slot.
object NoContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
