package com.vallevik.billscanner.ui.server

import androidx.activity.result.ActivityResult
import com.vallevik.billscanner.AppContainer

/**
 * Hand the sign-in Activity result to the Keycloak token source, then let the view model
 * finish the sign-in. A thrown exception is passed on as a failed result.
 */
internal suspend fun finishSignIn(
    vm: ServerViewModel,
    container: AppContainer,
    result: ActivityResult,
) {
    // The getOrElse turns a throw into Result.failure and otherwise keeps the Result that
    // onAuthorizationResult returned, so signInFinished always gets exactly one Result.
    vm.signInFinished(
        runCatching { container.keycloak.onAuthorizationResult(result.data) }
            .getOrElse { Result.failure(it) }
    )
}
