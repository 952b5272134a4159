/*
 * Builds a one-shot action that writes the export into the caller's confirmation state, then runs
 * it immediately.
 */
package com.vallevik.billscanner.ui.exports

import androidx.compose.runtime.MutableState

import com.vallevik.billscanner.data.db.ExportEntity

private class ConfirmDeleteAction(private val export: ExportEntity, private val confirmDelete: MutableState<ExportEntity?>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = export
    }
}

/**
 * Only marks the export as pending; no deletion happens here.
 */
internal fun requestDelete(export: ExportEntity, confirmDelete: MutableState<ExportEntity?>) =
    ConfirmDeleteAction(export, confirmDelete)()
