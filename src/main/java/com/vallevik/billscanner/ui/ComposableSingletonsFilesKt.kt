/*
 * Stores three fixed text labels as object fields, so each is created once and reused on every
 * access.
 */
package com.vallevik.billscanner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button label lambdas used by the composables in Files.kt.
object `ComposableSingletons$FilesKt` {
  /**
   * The RowScope receiver matches the content slot of a material3 Button.
   */
  internal val `lambda$_1065012227`: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Open") }

  internal val `lambda$_654401861`: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Share") }

  internal val `lambda$_750789980`: @Composable RowScope.() -> Unit =
      @Composable { Text(text = "Done") }
}
