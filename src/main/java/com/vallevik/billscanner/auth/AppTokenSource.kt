package com.vallevik.billscanner.auth

import com.vallevik.billscanner.data.settings.ServerSettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The token source wired into the app: a set dev token wins over the
 * Keycloak session.
 *
 * The choice is made on every call, so changing the dev token does not
 * need a restart.
 */
class AppTokenSource(
    private val settings: ServerSettingsStore,
    private val dev: DevTokenSource,
    val keycloak: KeycloakTokenSource,
) : TokenSource {

    /**
     * Read on every access, so setting or clearing the dev token takes effect on the next call.
     */
    private val chosen: TokenSource
        get() = if (!settings.settings.value.devToken.isNullOrBlank()) dev else keycloak

    override suspend fun accessToken(): String? = chosen.accessToken()

    override suspend fun refresh(): String? = chosen.refresh()

    /**
     * Both are signed out, since the source not chosen may still hold a session.
     */
    override suspend fun signOut() {
        dev.signOut()
        keycloak.signOut()
    }

    /**
     * True when a non-blank dev token is set or Keycloak reports signed in; re-emits when either
     * changes.
     */
    override val signedIn: Flow<Boolean> =
        combine(settings.settings, keycloak.signedIn) { current, kc ->
            !current.devToken.isNullOrBlank() || kc
        }
}
