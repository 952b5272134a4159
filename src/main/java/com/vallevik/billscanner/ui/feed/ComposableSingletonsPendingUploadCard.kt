/*
 * Holds the Discard label as one shared lambda for a Row-scoped content slot.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmField
internal val discardLabel: @Composable RowScope.() -> Unit = {
    Text("Discard")
}
