/*
 * Holds button, dialog and option labels as composable lambdas in top-level values, so screens
 * reuse one lambda instance per label rather than building new ones on recomposition.
 */
package com.vallevik.billscanner.ui.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these values can be
 * passed directly as button content.
 */
internal val exportsButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Exports") }

internal val deleteButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Delete") }

internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }

/**
 * Having no receiver, this fits plain slots such as a dialog's title or text.
 */
internal val deleteBillWarning: @Composable () -> Unit = { Text(text = "The bill, its image, items and corrections will be removed. This can't be undone.") }

internal val deleteBillButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Delete") }

/**
 * Each Cancel label is its own value, so one dialog's wording can change without affecting the
 * others.
 */
internal val cancelDeleteButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }

internal val exportWarningTitle: @Composable () -> Unit = { Text(text = "Some bills won't be exported") }

internal val exportAnywayButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Export anyway") }

internal val cancelExportDialogButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }

/**
 * The text comes from the Scope label, so it stays in step with that type.
 */
internal val sessionScopeText: @Composable () -> Unit = { Text(text = Scope.SESSION.label) }

internal val allScopeText: @Composable () -> Unit = { Text(text = Scope.ALL.label) }

internal val notYetExportedText: @Composable () -> Unit = { Text(text = "Not yet exported") }

internal val applyFilterButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Apply") }

internal val cancelFilterButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }

internal val cancelExportButtonText: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }
