package com.vallevik.billscanner.ui.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level values keep one lambda instance across recompositions. The RowScope receiver matches
 * row-based content slots, such as a button's content.
 */
internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Exports") }

internal val `lambda-2`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Delete") }

internal val `lambda-3`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }

/**
 * No receiver here, so this cannot be passed where RowScope content is expected.
 */
internal val `lambda-4`: @Composable () -> Unit = { Text(text = "The bill, its image, items and corrections will be removed. This can't be undone.") }

internal val `lambda-5`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Delete") }

internal val `lambda-6`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }

internal val `lambda-7`: @Composable () -> Unit = { Text(text = "Some bills won't be exported") }

internal val `lambda-8`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Export anyway") }

internal val `lambda-9`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }

/**
 * The text comes from Scope.SESSION.label, so changing that label changes this text too.
 */
internal val `lambda-10`: @Composable () -> Unit = { Text(text = Scope.SESSION.label) }

internal val `lambda-11`: @Composable () -> Unit = { Text(text = Scope.ALL.label) }

internal val `lambda-12`: @Composable () -> Unit = { Text(text = "Not yet exported") }

internal val `lambda-13`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Apply") }

internal val `lambda-14`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }

internal val `lambda-15`: @Composable (RowScope.() -> Unit) = { -> Text(text = "Cancel") }
