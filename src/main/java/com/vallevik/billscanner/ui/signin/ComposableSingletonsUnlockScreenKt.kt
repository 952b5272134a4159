/*
 * Holds six composable lambdas as shared single instances, each drawing one fixed text; four take
 * a RowScope receiver and two take none.
 */
package com.vallevik.billscanner.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public final object `ComposableSingletons$UnlockScreenKt` {
  internal val `lambda$-961239603`: @Composable RowScope.() -> Unit =
      { Text("Unlock") }

  internal val `lambda$616286543`: @Composable RowScope.() -> Unit =
      { Text("Sign out") }

  /**
   * This lambda and the next have no receiver, so they fit any plain composable slot, not only row
   * content.
   */
  internal val `lambda$-942211852`: @Composable () -> Unit =
      { Text("Protect BillScanner with your fingerprint") }

  /**
   * The message is one Text call, so it wraps as a single paragraph.
   */
  internal val `lambda$2068844277`: @Composable () -> Unit =
      {
        Text("This phone has no screen lock, so anyone holding it can open your books here. Set a PIN, pattern or fingerprint in Settings and BillScanner will ask for it from then on.")
      }

  internal val `lambda$1141838445`: @Composable RowScope.() -> Unit =
      { Text("Open Settings") }

  internal val `lambda$-1425983889`: @Composable RowScope.() -> Unit =
      { Text("Not now") }
}
