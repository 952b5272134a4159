/*
 * Holds one shared composable row content showing the label Cancel; it takes no inputs, so it can
 * be reused.
 */
package com.vallevik.billscanner.ui.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$EditWithSourceScreenKt` {
    internal val `lambda$-794629386`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
