package com.vallevik.billscanner.ui.panel

// Default per-item content type: always null.
object FieldsNullKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
