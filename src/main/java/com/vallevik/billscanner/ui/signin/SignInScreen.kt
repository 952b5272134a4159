/*
 * Shows the sign-in page and drives the browser round trip of signing in. A button tap calls
 * start, which asks the view model to begin, builds an authorization intent from
 * container.keycloak and launches it. The browser's result returns to the launcher callback, which
 * either reports a cancel or passes the outcome of onAuthorizationResult to signInFinished. The
 * page reads only the view model's signIn state: Working disables both buttons, and Failed shows
 * its message under them.
 */
package com.vallevik.billscanner.ui.signin

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.auth.SignInUi
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.server.ServerViewModel
import kotlinx.coroutines.launch

/**
 * The sign-in page.
 *
 * It starts the sign-in flow through the container's Keycloak token source in
 * a browser. "Sign in" asks for an existing account; "Create account" asks for
 * the registration screen instead.
 *
 * [onSettings] is called from the "Configure server" link.
 */
@Composable
fun SignInScreen(onSettings: () -> Unit) {
    val container = appContainer()
    // The factory lambda runs only when no ServerViewModel exists yet for this owner, so the same
    // instance, and its sign-in state, outlives recomposition.
    val viewModel = viewModel<ServerViewModel> {
        ServerViewModel(
            container.aoa,
            container.serverSettings,
        )
    }
    // Collection pauses while the lifecycle is below STARTED, which can happen while the browser
    // is in front.
    val ui by viewModel.signIn.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // The launcher must be registered during composition, before start can call launch on it. A
    // RESULT_CANCELED that still carries data is not treated as a cancel and goes to
    // onAuthorizationResult like any other result.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_CANCELED && result.data == null) {
            // The user closed the browser without signing in.
            viewModel.signInCancelled()
        } else {
            // The coroutine is needed because onAuthorizationResult is called from a coroutine. A
            // thrown exception is folded into Result.failure, so signInFinished sees thrown errors
            // and returned failures the same way.
            scope.launch {
                viewModel.signInFinished(
                    runCatching { container.keycloak.onAuthorizationResult(result.data) }
                        .getOrElse { Result.failure(it) },
                )
            }
        }
    }

    // Derived on every recomposition from ui, so the buttons re-enable as soon as the state leaves
    // Working.
    val working = ui is SignInUi.Working

    /**
     * Opens the Keycloak page — to sign in, or, for [createAccount], to
     * register — in a browser.
     */
    fun start(createAccount: Boolean) {
        // When beginSignIn returns false, nothing is built or launched, which keeps a second tap
        // from opening another browser.
        if (!viewModel.beginSignIn()) return
        scope.launch {
            // Building the intent can throw. Its message, which may be null, goes to signInFailed,
            // and the launcher is never used.
            runCatching {
                container.keycloak.authorizationIntent(createAccount)
            }.onSuccess { intent ->
                // Launching fails when no browser can handle the intent.
                runCatching { launcher.launch(intent) }
                    .onFailure { viewModel.signInFailed("No browser available to sign in with.") }
            }.onFailure { viewModel.signInFailed(it.message) }
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp)
                .testTag(SIGN_IN_SCREEN_TAG),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "BillScanner", style = MaterialTheme.typography.titleLarge)
            Text(
                text = "Your company's bills, read and checked. Sign in with your email, " +
                    "or create an account to join or start a company.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            // widthIn before fillMaxWidth lets the buttons fill the screen but never grow wider
            // than 420dp, for example on a tablet.
            Column(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The 48dp minimum height keeps the touch target at the Material minimum even with
                // small text.
                Button(
                    onClick = { start(createAccount = false) },
                    enabled = !working,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag(SIGN_IN_BUTTON_TAG),
                ) {
                    // The label change and enabled = !working follow the same flag, so a disabled
                    // button always reads "Signing in…".
                    Text(text = if (working) "Signing in…" else "Sign in")
                }
                OutlinedButton(
                    onClick = { start(createAccount = true) },
                    enabled = !working,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag(CREATE_ACCOUNT_BUTTON_TAG),
                ) {
                    Text(text = "Create account")
                }
            }

            (ui as? SignInUi.Failed)?.let {
                // Shown only while the state is Failed. The next successful beginSignIn is
                // expected to move the state away and hide it.
                Text(
                    text = it.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }

            // Stays enabled while working, so the server can be changed in the middle of a
            // sign-in.
            TextButton(onClick = onSettings) { Text(text = "Configure server") }
        }
    }
}

/** Test tag on the page's root, for an instrumented test to find. */
const val SIGN_IN_SCREEN_TAG: String = "sign-in-screen"

/** Test tag on "Sign in". */
const val SIGN_IN_BUTTON_TAG: String = "sign-in"

/** Test tag on "Create account". */
const val CREATE_ACCOUNT_BUTTON_TAG: String = "create-account"
