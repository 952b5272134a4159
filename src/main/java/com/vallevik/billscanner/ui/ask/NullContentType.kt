/*
 * Function object that ignores its argument and always returns null.
 */
package com.vallevik.billscanner.ui.ask

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
