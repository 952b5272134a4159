/*
 * Turns AppAuth's discovery callback into the result of a suspended coroutine. A fetched
 * configuration resumes the waiting caller, and a missing one is logged and raised there as an
 * IllegalStateException worded by the token source's describe.
 */
package com.vallevik.billscanner.auth

import android.net.Uri
import com.vallevik.billscanner.AppLog
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * Hands the realm's configuration back to the waiting discovery, or fails it with the reason the
 * configuration could not be fetched.
 */
internal class ConfigurationCallback(
    private val continuation: CancellableContinuation<AuthorizationServiceConfiguration>,
    private val source: KeycloakTokenSource,
    private val issuer: Uri,
) : AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
    override fun onFetchConfigurationCompleted(
        configuration: AuthorizationServiceConfiguration?,
        error: AuthorizationException?,
    ) {
        // Success depends only on a non-null configuration, so any error object that arrives
        // alongside a configuration is ignored.
        if (configuration != null) continuation.resume(configuration) else {
            // "no answer" stands in when there is no error, or the error carries no readable
            // reason.
            val cause = source.describe(error, "no answer")
            AppLog.w("Auth", "Discovery failed at $issuer: $cause")
            continuation.resumeWithException(IllegalStateException("Could not reach $issuer: $cause"))
        }
    }
}
