package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneOffset

private val PICKER_WIDTH = 360.dp

/**
 * Stateless dialog content: the caller owns the picker state and the selected dates, which are
 * shown exactly as passed in.
 */
@Composable
internal fun DateRangeDialogBody(
    startDate: String?,
    endDate: String?,
    onBack: () -> Unit,
    onConfirm: (start: String, end: String) -> Unit,
    state: DateRangePickerState,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Below 600dp wide the dialog fills the screen with square corners. Wider windows get a
        // rounded 480dp card at 90% of the height.
        val compact = maxWidth < 600.dp
        val dialogWidth = if (compact) maxWidth else 480.dp
        Surface(
            modifier =
                (if (compact) Modifier.fillMaxSize()
                else Modifier.width(dialogWidth).fillMaxHeight(0.9f))
                    .testTag("date-range-dialog"),
            shape = if (compact) RectangleShape else RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column {
                Row(
                    modifier =
                        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) { Text("←") }
                    Text(
                        "Choose dates",
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                    )
                    // The same both-dates check guards the click and sets enabled. The check also
                    // lets the nullable dates pass to onConfirm as non-null.
                    TextButton(
                        onClick = { if (startDate != null && endDate != null) onConfirm(startDate, endDate) },
                        enabled = startDate != null && endDate != null,
                    ) { Text("Done") }
                }
                val headline =
                    when {
                        startDate != null && endDate != null -> "$startDate to $endDate"
                        // With only a start picked, the ellipsis marks the missing end date.
                        startDate != null -> "$startDate to …"
                        else -> "Tap the first day, then the last"
                    }
                Text(
                    headline,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                        .testTag("date-range-headline"),
                )
                // Shrink the picker's density so its fixed-width layout fits narrower dialogs
                val baseDensity = LocalDensity.current
                // Scaling only ever shrinks the picker. A 480dp dialog gives 480/360 = 1.33,
                // capped at 1. A 320dp compact dialog gives 0.89, so every dp and sp inside the
                // picker is drawn 11% smaller.
                val pickerScale = (dialogWidth / PICKER_WIDTH).coerceAtMost(1f)
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        baseDensity.density * pickerScale,
                        baseDensity.fontScale,
                    )
                ) {
                    // weight(1f) gives the picker whatever height the header rows leave. Its own
                    // title and headline are turned off because the rows above replace them.
                    DateRangePicker(
                        state = state,
                        modifier = Modifier.weight(1f),
                        colors =
                            DatePickerDefaults.colors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            ),
                        title = null,
                        headline = null,
                        showModeToggle = false,
                    )
                }
            }
        }
    }
}

private fun isoDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
