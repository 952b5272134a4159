/*
 * Builds the app's root screen as nested composable lambdas, outermost first: a density override
 * that caps font scale, then the app theme, then a gate that picks what fills the window. The gate
 * reads readiness, session status, server settings, sign-in state, the session lock and update
 * state from the shared AppContainer, each collected as lifecycle-aware state. Checks run in a
 * fixed order: not ready shows a spinner, a lock in real-server mode shows the unlock screen, a
 * required update shows the update screen, and otherwise the navigation host appears with an
 * optional lock notice and update footer below it.
 */
package com.vallevik.billscanner

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.signin.ScreenLockNotice
import com.vallevik.billscanner.ui.signin.UnlockScreen
import com.vallevik.billscanner.ui.theme.BillScannerTheme
import com.vallevik.billscanner.update.UpdateFooter
import com.vallevik.billscanner.update.UpdateRequiredScreen

internal object ComposableSingletons {
    @JvmField
    internal val lambda_532728316: @Composable (() -> Unit) = @Composable {
        // Centred spinner, used as the whole-window content until the container reports ready.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          CircularProgressIndicator()
        }
    }

    @JvmField
    internal val lambda_1409216006: @Composable (() -> Unit) = @Composable {
        val container: AppContainer = appContainer()
        val ready by container.ready.collectAsStateWithLifecycle()
        val session by container.aoa.session.status.collectAsStateWithLifecycle()
        val mode by container.serverSettings.settings.collectAsStateWithLifecycle()
        // Until the flow emits, a non-blank dev token or an existing session counts as signed in,
        // so an already-authenticated start does not briefly gate to sign-in.
        val signedIn by
            container.tokenSource.signedIn.collectAsStateWithLifecycle(
                initialValue =
                    !mode.devToken.isNullOrBlank() || container.keycloak.isSignedIn(),
            )
        // With a real server, sign-in is the only destination until a token exists.
        val fetchGated = mode.mode == ServerMode.REAL && !signedIn
        // Keycloak session lock and its pending notice.
        val locked by container.keycloak.locked.collectAsStateWithLifecycle()
        val lockNotice by container.keycloak.lockNotice.collectAsStateWithLifecycle()

        // Order matters: readiness is checked before the lock and update gates, so neither renders
        // before the container is ready.
        if (!ready) {
          Surface(modifier = Modifier.fillMaxSize(), content = lambda_532728316)
        } else if (locked && mode.mode == ServerMode.REAL) {
          // The lock wins over everything, including the update gate.
          UnlockScreen(keycloak = container.keycloak, onRecheck = { container.aoa.session.refresh() }, onSignOut = { container.aoa.session.refresh() })
        } else if (
            requiredUpdate(
                container.updater.state.collectAsStateWithLifecycle().value,
            )
        ) {
          // A required update gates the app entirely.
          UpdateRequiredScreen(
              state = container.updater.state.collectAsStateWithLifecycle().value,
              updater = container.updater,
          )
        } else {
          // Start at sign-in when gated, otherwise route by session status.
          Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the navigation host only the height left after the notice and
            // footer, which keep their natural size at the bottom.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
              AppNavHost(
                  startDestination =
                      when {
                          // With fetchGated true, sign-in wins even if the session says
                          // NeedsCompany; otherwise NeedsCompany goes to company, NoMemberships to
                          // get-started, and anything else to home.
                          fetchGated -> "sign-in"
                          session is SessionStatus.NeedsCompany -> "company"
                          session is SessionStatus.NoMemberships -> "get-started"
                          else -> "home"
                      },
                  session = session,
                  fetchGated = fetchGated,
              )
            }
            // Lock notice for a signed-in real-server session; acknowledging marks it seen.
            if (mode.mode == ServerMode.REAL && signedIn && lockNotice) {
              // Shown only for real-server mode, a signed-in user and a pending notice; all three
              // must hold.
              ScreenLockNotice(onAcknowledge = { container.keycloak.lockNoticeSeen() })
            }
            // Update band docked below the content; dismissing hides it for the offered version.
            val updateState by container.updater.state.collectAsStateWithLifecycle()
            // Saved across configuration changes, so a dismissed footer stays hidden after
            // rotation.
            val dismissedVersion = rememberSaveable<MutableState<Long?>> { mutableStateOf(null) }
            val offered = offeredVersion(updateState)
            // Dismissal is tied to one version: after dismissing version 5, an offer of version 6
            // no longer matches, so the footer reappears.
            if (offered != null && offered != dismissedVersion.value) {
              UpdateFooter(
                  state = updateState,
                  updater = container.updater,
                  onDismiss = { dismissedVersion.value = offered },
              )
            }
          }
        }
    }

    @JvmField
    internal val lambda_1014244857: @Composable (() -> Unit) = @Composable {
        // Wraps the gate in the app theme so every branch above is styled by it.
        BillScannerTheme(content = lambda_1409216006)
    }

    @JvmField
    internal val lambda_717566649: @Composable (() -> Unit) = @Composable {
        // Replaces LocalDensity for everything below, including the theme and gate.
        CompositionLocalProvider(LocalDensity provides run {
          val density = LocalDensity.current
          // Keyed on the incoming density, so the clamped Density is rebuilt only when the system
          // density or font scale changes.
          remember(density) {
            // Pixel density is kept; only text scale is capped, so a system font scale of 1.5
            // becomes 1.3 while 1.0 stays 1.0.
            Density(
              density = density.density,
              fontScale = minOf(density.fontScale, 1.3f),
            )
          }
        }, lambda_1014244857)
    }
}
