package com.vallevik.billscanner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** A top bar with a title and a back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
    )
}

/**
 * One column of a [DataTable]: its header, width, cell text, the value it sorts by (null sorts
 * last) and whether a cell is highlighted.
 */
data class TableColumn<T>(
    val key: String,
    val title: String,
    val width: Dp,
    val numeric: Boolean = false,
    val text: (T) -> String,
    val sortKey: (T) -> Comparable<*>? = { null },
    val highlight: (T) -> Boolean = { false },
)
