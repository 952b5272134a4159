package com.vallevik.billscanner.ui.panel

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.vallevik.billscanner.ui.cards.FormField

// Writes an edited value into the form-value map under the row's field key.
private class FieldValueChange(
    private val values: SnapshotStateMap<String, String>,
    private val field: FormField,
) : (String, String) -> Unit {
    /**
     * The key argument is ignored. The value always lands under this row's field.key.
     */
    override fun invoke(_k: String, v: String) {
        values[field.key] = v
    }
}
