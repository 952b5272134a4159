/*
 * Renders the department and project choices for a scan as tappable rows, each opening a dropdown
 * menu. ScanAssignmentRows decides which rows appear from the lists in ScanOptions and hands each
 * one to PickerRow along with the current id and a callback. PickerRow keeps its own open/closed
 * state and shows the name whose id matches the current choice. Picking an entry reports that
 * entry's id, or null for the not-chosen entry, back through the callback; the caller owns the
 * chosen ids and passes them back in.
 */
package com.vallevik.billscanner.ui.scan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Test tags for the assignment rows. */
internal const val SCAN_DEPARTMENT_TAG = "scan-department"
internal const val SCAN_PROJECT_TAG = "scan-project"

/**
 * Department and project pickers for a scan.
 *
 * Renders nothing when there are neither departments nor projects to choose
 * from; otherwise each non-empty list gets its own row. Choosing the first
 * menu entry passes null, meaning no explicit choice.
 */
@Composable
fun ScanAssignmentRows(
    options: ScanOptions,
    departmentId: String?,
    projectId: String?,
    onDepartment: (String?) -> Unit,
    onProject: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With both lists empty, nothing is emitted, not even an empty Column.
    if (options.departments.isEmpty() && options.projects.isEmpty()) return

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (options.departments.isNotEmpty()) {
            // The not-chosen label names the default department when one is known: a
            // defaultDepartmentName of "Sales" gives "Sales (yours)", and null gives "Unknown".
            PickerRow(
                title = "Department",
                notChosen = options.defaultDepartmentName?.let { "$it (yours)" } ?: "Unknown",
                choices = options.departments,
                chosen = departmentId,
                onChoose = onDepartment,
                tag = SCAN_DEPARTMENT_TAG,
            )
        }
        if (options.projects.isNotEmpty()) {
            PickerRow(
                title = "Project",
                notChosen = "None",
                choices = options.projects,
                chosen = projectId,
                onChoose = onProject,
                tag = SCAN_PROJECT_TAG,
            )
        }
    }
}

/**
 * Each pair in choices is read as (id, display name). The row matches the chosen id against the
 * first element and displays the second.
 */
@Composable
private fun PickerRow(
    title: String,
    notChosen: String,
    choices: List<Pair<String, String>>,
    chosen: String?,
    onChoose: (String?) -> Unit,
    tag: String,
) {
    // Each row remembers its own expanded flag, so opening one menu does not open the other, and
    // the flag survives recomposition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Surface(
            modifier = Modifier.fillMaxWidth().testTag(tag),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable { expanded = true }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // When chosen is null, or is an id not in choices, the row falls back to the
                    // not-chosen label. With duplicate ids, the first matching name wins.
                    Text(
                        choices.firstOrNull { it.first == chosen }?.second ?: notChosen,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Choose a ${title.lowercase()}")
            }
        }
        // The menu sits inside the same Box as the Surface, so it opens anchored to this row.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A null-id entry is put in front of the choices, so the user can always go back to no
            // explicit choice. It carries the same label the row shows when nothing matches.
            for ((id, name) in listOf(null to notChosen) + choices) {
                // Each click closes the menu before reporting the id.
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        expanded = false
                        onChoose(id)
                    },
                    leadingIcon = if (id == chosen) {
                        { Icon(Icons.Filled.Check, contentDescription = "Current choice") }
                    } else {
                        null
                    },
                )
            }
        }
    }
}
