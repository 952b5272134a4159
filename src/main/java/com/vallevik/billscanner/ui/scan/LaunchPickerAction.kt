/*
 * Wraps a media-picker result launcher in a no-argument function object, so it can be passed
 * wherever a plain () -> Unit callback is expected.
 */
package com.vallevik.billscanner.ui.scan

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

@Suppress("INVISIBLE_REFERENCE", "RemoveRedundantQualifierName")
private class LaunchPickerAction(
    private val pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // Each call forwards the same stored launcher.
        launchPicker(pickLauncher)
    }
}
