/*
 * Defines the lines editor's control contents as top-level composable values, created once and
 * reused: up and down arrows for reordering, a delete icon and an add-line label.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
val moveLineUpIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowUp,
        "Move line up"
    )
}
val moveLineDownIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        "Move line down"
    )
}

/**
 * The receiver is RowScope, so this label can only be placed where a row scope is supplied, such
 * as a Material3 Button's content slot.
 */
val addLineLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "+ Add a line"
    )
}

/**
 * Like the arrow icons, this passes its description positionally as contentDescription, giving
 * screen readers a label for an icon-only control.
 */
val removeLineIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Delete,
        "Remove line"
    )
}
