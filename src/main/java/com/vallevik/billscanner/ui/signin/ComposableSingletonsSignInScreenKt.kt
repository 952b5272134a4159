/*
 * Holds two composable lambdas as shared single instances, each drawing one fixed text label.
 */
package com.vallevik.billscanner.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public final object `ComposableSingletons$SignInScreenKt` {
  /**
   * The RowScope receiver means it can only be invoked inside row content.
   */
  internal val `lambda$-1103229012`: @Composable RowScope.() -> Unit =
      { Text("Create account") }

  internal val `lambda$1820475329`: @Composable RowScope.() -> Unit =
      { Text("Server settings") }
}
