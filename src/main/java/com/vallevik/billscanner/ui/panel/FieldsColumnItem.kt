/*
 * Renders one form field per lazy-list index. It reads the field's text from a shared snapshot map
 * and writes edits straight back, so any observer of the map recomposes. Errors and the
 * page-region lookup are passed in, and the zoom button hands the found region to the caller's
 * focus callback.
 */
package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.vallevik.billscanner.ui.cards.FormEditor
import com.vallevik.billscanner.ui.cards.FormField
import com.vallevik.billscanner.ui.detail.ImageRegion

// Row content of the fields list: an optional warning line, then the field's
// editor with a focus button when the field has a region on the page image.
class FieldsColumnItem(
    private val items: List<FormField>,
    private val values: SnapshotStateMap<String, String>,
    private val errors: Map<String, String>,
    private val enabled: Boolean,
    private val regionOf: (String) -> ImageRegion?,
    private val onFocusRegion: (ImageRegion) -> Unit,
) {
    /**
     * i must be a valid index into items, or the lookup below throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val field = items[i]
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A non-blank warning wins over the low-confidence notice. A null or blank warning
            // falls to the elvis branch, so a warning of "  " with lowConfidence true shows the
            // generic notice.
            field.warning?.takeIf { it.isNotBlank() }?.let { warning ->
                Text(
                    text = warning,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error,
                )
            } ?: if (field.lowConfidence) {
                Text(
                    text = "The agent was unsure of this",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error,
                )
            } else {
                // Unit keeps the if-else an expression that can serve as the elvis right side, and
                // it shows nothing.
                Unit
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The editor sees only this field. A missing value becomes an empty string, and
                // only this field's error is passed.
                FormEditor(
                    fields = listOf(field),
                    values = mapOf(field.key to (values[field.key] ?: "")),
                    errors = errors[field.key]?.let { mapOf(field.key to it) } ?: emptyMap(),
                    onChange = { _, v -> values[field.key] = v },
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                )
                // The region is looked up by field name, not key. A null result leaves out the
                // button.
                regionOf(field.name)?.let { region ->
                    IconButton(onClick = { onFocusRegion(region) }) {
                        Icon(
                            Icons.Filled.ZoomIn,
                            contentDescription = "Focus this on the page image",
                        )
                    }
                }
            }
        }
    }
}
