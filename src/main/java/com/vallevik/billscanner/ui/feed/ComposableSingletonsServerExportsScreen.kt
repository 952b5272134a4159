/*
 * Holds the server exports list's fixed content as shared top-level lambdas: a loading row, a Try
 * again label and a message for when nothing has been exported.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@JvmField
internal val exportsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        CircularProgressIndicator()
    }
}

@JvmField
internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
    Text("Try again")
}

@JvmField
internal val noExportsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Nothing has been exported yet.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
