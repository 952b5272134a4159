/*
 * Click callback forwarding id to onOpen; a null id does nothing.
 */
package com.vallevik.billscanner.ui.ask

internal class HistoryItemOpen(
    private val id: String?,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (id != null) onOpen(id)
    }
}
