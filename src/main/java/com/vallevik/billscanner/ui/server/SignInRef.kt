/*
 * Holds the view model, coroutine scope, app container and Activity result launcher, so sign-in
 * can be started as one no-argument function.
 */
package com.vallevik.billscanner.ui.server

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.vallevik.billscanner.AppContainer
import kotlinx.coroutines.CoroutineScope

private class SignInRef(
    private val vm: ServerViewModel,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    /**
     * Each call hands all four held values to signIn.
     */
    override fun invoke() = signIn(vm, scope, container, launcher)
}
