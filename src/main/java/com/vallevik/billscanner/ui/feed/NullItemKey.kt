/*
 * A key function that ignores its argument and always returns null.
 */
package com.vallevik.billscanner.ui.feed

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
