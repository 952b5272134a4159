/*
 * Keeps the feed screen's fixed icon, label and spinner content as top-level composable lambdas.
 * Each is built once, when the file's values are first read, and is then passed by reference to
 * any slot that takes one, such as a button's icon or content parameter. loadingGridItem reuses
 * loadingIndicator, so changing the spinner also changes the grid's loading cell.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
    )
}

@JvmField
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Search",
    )
}

@JvmField
internal val backToApprovedLabel: @Composable RowScope.() -> Unit = {
    Text("Back to Approved")
}

@JvmField
internal val loadingIndicator: @Composable () -> Unit = {
    CircularProgressIndicator()
}

@JvmField
internal val loadingGridItem: @Composable LazyGridItemScope.() -> Unit = {
    Centered(loadingIndicator)
}

internal val selectedCheckIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = "Selected",
    )
}

@JvmField
internal val clearSearchAndStatusLabel: @Composable () -> Unit = {
    Text("Clear search and status")
}
