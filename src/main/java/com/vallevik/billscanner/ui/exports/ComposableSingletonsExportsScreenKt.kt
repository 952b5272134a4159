/*
 * Keeps shared composable row contents, each showing one text label: Cancel, Open, Share, Delete
 * or Re-create. Each is a fixed lambda with no inputs, so the same instance can be reused on every
 * composition.
 */
package com.vallevik.billscanner.ui.exports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$ExportsScreenKt` {
    internal val `lambda$750424673`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1136542920`: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    internal val `lambda$-933455247`: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    internal val `lambda$1509968620`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    /**
     * Shows the same Delete label as the entry above, but as a separate instance.
     */
    internal val `lambda$101831903`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val `lambda$-427876367`: @Composable RowScope.() -> Unit = {
        Text("Re-create")
    }
}
