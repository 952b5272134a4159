package com.vallevik.billscanner.ui.imports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The letter of a bill in the grouping grid: [groupIndex] is the group's zero-based index, so 0
 * reads "A". Past "Z" the group's number is shown instead.
 */
@Composable
fun LetterBadge(groupIndex: Int, modifier: Modifier = Modifier) {
    Text(
        text = if (groupIndex < 26) ('A' + groupIndex).toString() else "${groupIndex + 1}",
        modifier = modifier
            .background(MaterialTheme.colorScheme.tertiary, RoundedCornerShape(50))
            .padding(horizontal = 6.dp),
        color = MaterialTheme.colorScheme.onTertiary,
        style = MaterialTheme.typography.labelSmall,
    )
}
