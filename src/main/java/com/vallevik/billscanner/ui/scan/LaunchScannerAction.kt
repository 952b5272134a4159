/*
 * Bundles everything launchScanner needs into a no-argument function object: the activity, a
 * coroutine scope, the ML Kit document scanner, the result launcher, the view model and a shared
 * timestamp. A caller can then pass it as a plain () -> Unit callback.
 */
package com.vallevik.billscanner.ui.scan

import android.app.Activity

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableLongState

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner

import kotlinx.coroutines.CoroutineScope

@Suppress("RemoveRedundantQualifierName", "INVISIBLE_REFERENCE")
private class LaunchScannerAction(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val scanner: GmsDocumentScanner,
    private val scanLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val vm: ScanViewModel,
    private val scannerOpenedAt: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // scannerOpenedAt is held by reference, so any write to it during the call is seen by
        // every other holder of that state.
        launchScanner(activity, scope, scanner, scanLauncher, vm, scannerOpenedAt)
    }
}
