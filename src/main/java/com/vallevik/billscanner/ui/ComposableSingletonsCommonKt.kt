/*
 * Keeps three composable lambdas as fields of one object, so each is built once and every
 * reference shares the same instance.
 */
package com.vallevik.billscanner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the composables in Common.kt.
object `ComposableSingletons$CommonKt` {
  /**
   * An empty body with a RowScope receiver, so using it puts nothing into a row.
   */
  internal val `lambda$_1412226247`: @Composable RowScope.() -> Unit =
      @Composable { }

  /**
   * A back-arrow icon; its "Back" content description gives screen readers a label.
   */
  internal val `lambda$_1549456810`: @Composable () -> Unit =
      @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

  /**
   * Uses the theme's labelMedium style and padding of 8 dp at the sides and 4 dp above and below.
   */
  internal val `lambda$2046366656`: @Composable () -> Unit =
      @Composable { Text(text = "DUPLICATE?", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) }
}
