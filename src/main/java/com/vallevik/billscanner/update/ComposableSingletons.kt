/*
 * Holds the "Update" and "Later" button labels as lambdas created once and reused.
 */
package com.vallevik.billscanner.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons.
   */
  internal val updateButtonLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Update")
  }

  internal val laterButtonLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Later")
  }
}
