/*
 * Gates the saved sign-in behind the phone's device authentication, and adds a dialog that warns
 * when the phone has no screen lock. UnlockScreen builds a BiometricPrompt around a cipher from
 * the KeycloakTokenSource. On success it hands that cipher to keycloak.unlock on an IO thread, and
 * onUnlocked fires only when that returns true. Prompt errors and a failed unlock are written to
 * the shared message state, which the layout shows in error colour. The prompt runs once when the
 * screen first enters composition, and again on each Unlock press. ScreenLockNotice stands apart
 * and sends the user to the system security settings.
 */
package com.vallevik.billscanner.ui.signin

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.vallevik.billscanner.auth.KeycloakTokenSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The lock screen: asks for the phone's device authentication before the saved sign-in is
 * opened, and offers to sign out instead.
 */
@Composable
fun UnlockScreen(
    keycloak: KeycloakTokenSource,
    onUnlocked: () -> Unit,
    onSignedOut: () -> Unit,
) {
    // BiometricPrompt needs a FragmentActivity host; if the current activity is not one, the cast
    // yields null and promptUnlock returns without showing anything.
    val activity = LocalActivity.current as? FragmentActivity
    // Tied to this composition, so an unlock or sign-out coroutine still running when the screen
    // leaves is cancelled.
    val scope = rememberCoroutineScope()

    // Error text shown below the explanation, or null when there is nothing to report.
    var message by remember { mutableStateOf<String?>(null) }

    // Each call asks keycloak for a cipher and builds a new prompt, so the Unlock button can retry
    // after a dismissal or error.
    fun promptUnlock() {
        val host = activity ?: return
        // This cipher is the one the prompt authorises and, on older API levels, the one later
        // passed to unlock.
        val cipher = keycloak.unlockCipher()
        if (cipher == null) {
            // No usable key: return to sign-in.
            onSignedOut()
            return
        }
        // Callbacks are delivered on the host's main executor, so they can write the message state
        // directly.
        val prompt = BiometricPrompt(
            host,
            ContextCompat.getMainExecutor(host),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // On API 30+ the result carries the CryptoObject given to authenticate. Below
                    // that no CryptoObject is sent and the result has none, so the cipher from
                    // unlockCipher is used as is.
                    val authorised = result.cryptoObject?.cipher ?: cipher
                    scope.launch {
                        // Only a successful unlock lets the user in.
                        val opened = withContext(Dispatchers.IO) { keycloak.unlock(authorised) }
                        if (opened) {
                            onUnlocked()
                        } else {
                            message = "That did not open your sign-in. Try again, or sign out."
                        }
                    }
                }

                // Any code other than the two dismissals shows the platform's error text, and the
                // Unlock button stays available to try again.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // User-initiated dismissals are not failures.
                    val dismissed = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    message = if (dismissed) null else errString.toString()
                }
            },
        )

        // No negative button is set, because androidx.biometric rejects one when DEVICE_CREDENTIAL
        // is allowed; the credential screen supplies its own way to cancel.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock BillScanner")
            .setSubtitle("Your fingerprint, or the phone's PIN")
            .apply {
                // API 30+ allows strong biometrics or the device credential; older versions allow
                // weak biometrics or the device credential.
                val authenticators = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // androidx.biometric does not support BIOMETRIC_STRONG combined with
                    // DEVICE_CREDENTIAL below API 30, which is why older versions use the weak
                    // set.
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                } else {
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                }
                setAllowedAuthenticators(authenticators)
            }
            .build()

        // On API 30+ the cipher is bound to the authentication; older versions authenticate
        // without a CryptoObject.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A CryptoObject together with DEVICE_CREDENTIAL needs API 30, so this branch must use
            // the same version check as the authenticator choice above.
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        } else {
            prompt.authenticate(info)
        }
    }

    // Raise the prompt as soon as the screen appears.
    LaunchedEffect(Unit) { promptUnlock() }

    Surface(modifier = Modifier.fillMaxSize()) {
        // Scrolls so the text and buttons stay reachable on short screens or with large font
        // sizes.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .testTag(UNLOCK_SCREEN_TAG),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("BillScanner is locked", style = MaterialTheme.typography.titleLarge)
            Text(
                "Unlock with your fingerprint or the phone's PIN to open your company's books.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            // Shown only while message is non-null; a user cancellation sets it back to null,
            // which clears an earlier error.
            message?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
            // Caps the button column at 420 dp so the buttons do not stretch across wide screens.
            Column(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Starts a new prompt, which is the only way back in after the user dismisses the
                // first one.
                Button(
                    onClick = { promptUnlock() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag(UNLOCK_BUTTON_TAG),
                ) { Text("Unlock") }

                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // signOut is awaited before onSignedOut, so navigation to sign-in
                            // happens only after sign-out has finished.
                            keycloak.signOut()
                            onSignedOut()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag(UNLOCK_SIGN_OUT_TAG),
                ) { Text("Sign out") }
            }
        }
    }
}

/**
 * Test tags for finding the screen and its two buttons in UI tests; renaming one breaks any test
 * that looks it up.
 */
const val UNLOCK_SCREEN_TAG = "unlock-screen"
const val UNLOCK_BUTTON_TAG = "unlock"
const val UNLOCK_SIGN_OUT_TAG = "unlock-sign-out"

/**
 * Tells the user that the phone has no screen lock and offers a way to the security settings.
 */
@Composable
fun ScreenLockNotice(onDismiss: () -> Unit) {
    // Kept so the settings button can start an activity from inside the dialog.
    val context = LocalContext.current
    // The confirm button dismisses the dialog before opening the security settings screen.
    // FLAG_ACTIVITY_NEW_TASK lets that start succeed when the context is not an Activity. Tapping
    // outside and Not now both only call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(LOCK_NOTICE_TAG),
        title = { Text("Lock your phone first") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("BillScanner holds your company's books on this phone.")
                Text(
                    "Your phone has no screen lock, so anyone who picks it up can open them. " +
                        "Add a PIN or fingerprint in Settings and BillScanner will lock too.",
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
            ) { Text("Open security settings") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Not now") }
        },
    )
}

/**
 * Test tag for finding the notice dialog in UI tests.
 */
const val LOCK_NOTICE_TAG = "screen-lock-notice"
