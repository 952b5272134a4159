package com.vallevik.billscanner.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.settings.RetiredServerAddress
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

/**
 * Sign-in against the Keycloak realm through AppAuth: the authorization-code flow in the browser, with
 * the session kept across restarts and its tokens refreshed as needed.
 *
 * A refresh the server refuses leaves the user signed out rather than stuck on an error.
 */
class KeycloakTokenSource(
    context: Context,
    private val settings: ServerSettingsStore,
    private val store: AuthStore,
) : TokenSource {

    private val appContext = context.applicationContext

    /**
     * Built on first use, so no AppAuth service exists until a token or sign-in call needs one.
     * close() disposes it.
     */
    private val service: AuthorizationService by lazy {
        AuthorizationService(
            appContext,
            AppAuthConfiguration.Builder()
                .setConnectionBuilder(AoaConnectionBuilder)
                .setSkipIssuerHttpsCheck(CleartextPolicy.acceptsHttpIssuer(false))
                .build(),
        )
    }

    private val _signedIn = MutableStateFlow(false)
    override val signedIn: Flow<Boolean> = _signedIn.asStateFlow()

    /**
     * Always replaced with a new AuthState rather than cleared in place, so an earlier attempt or
     * refresh never shares an object with the current session.
     */
    private var state: AuthState = AuthState()

    private val vault = SessionVault(appContext)

    /** The sealed session is on disk but has not been opened with the screen lock in this run. */
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /**
     * Raised when the session had to be written to plain storage, until the user has seen the notice
     * once.
     */
    private val _lockNotice = MutableStateFlow(false)
    val lockNotice: StateFlow<Boolean> = _lockNotice.asStateFlow()

    fun restore() {
        val sealed = store.readSealed()
        when {
            // While locked, the app counts as signed in but holds no tokens. accessToken() answers
            // null until unlock() reads the sealed copy back.
            sealed != null && vault.usable() -> {
                // Wait for the lock instead of signing the user out.
                state = AuthState()
                _locked.value = true
                _signedIn.value = true
                return
            }
            // A sealed copy that this device can no longer open is useless, so both it and its key
            // are dropped.
            sealed != null -> {
                AppLog.i(TAG, "The sealed sign-in cannot be opened without a screen lock; signing in again is needed")
                store.clear()
                vault.forget()
            }
        }

        state = store.read()

        // A sign-in whose token endpoint is on the server's retired address is dropped.
        if (RetiredServerAddress.issuedSignIn(state.authorizationServiceConfiguration?.tokenEndpoint?.host)) {
            AppLog.i(TAG, "The stored sign-in is from the server's old address; signing in again is needed")
            state = AuthState()
            store.clear()
        }

        // Write the stored session again, so it ends up sealed wherever the device allows it.
        if (state.isAuthorized()) persist(state)
        _signedIn.value = state.isAuthorized()
    }

    /**
     * Keep the session sealed in the vault wherever the device allows it. A device without a screen
     * lock gets the session written plainly, and the user is told once.
     */
    private fun persist(state: AuthState) {
        if (vault.usable()) {
            runCatching { store.writeSealed(vault.seal(state.jsonSerializeString())) }.onFailure {
                // Sealing failed: fall back to the plain store so the session is not lost.
                AppLog.w(TAG, "Could not seal the sign-in (${it.javaClass.simpleName}); kept as before")
                store.write(state)
            }
        } else {
            store.write(state)
            // The notice is raised only while it has not yet been marked seen, so it appears once.
            if (!store.lockNoticeShown) _lockNotice.value = true
        }
    }

    fun lockNoticeSeen() {
        store.lockNoticeShown = true
        _lockNotice.value = false
    }

    /** False when there is no lock to seal the session under. */
    fun deviceSecure(): Boolean = vault.usable()

    /**
     * The cipher that will open the stored session, once the screen lock has vouched for it, or none
     * when the key can no longer be used.
     */
    fun unlockCipher(): Cipher? = try {
        // Any failure to get the cipher ends the session completely, including the vault key, so
        // the user signs in again rather than retrying a dead key.
        vault.unwrapCipher()
    } catch (error: Exception) {
        AppLog.w(TAG, "The sign-in key cannot be used (${error.javaClass.simpleName}); signing in again is needed")
        forgetSession()
        null
    }

    /** The lock agreed with this cipher: read the sealed session and carry on. */
    fun unlock(cipher: Cipher): Boolean {
        val sealed = store.readSealed()
        // With no sealed copy there is nothing to open, so the remaining session state is dropped.
        if (sealed == null) {
            forgetSession()
            return false
        }
        // On failure, locked stays true and the current state is kept, so the caller can ask the
        // lock again.
        return runCatching {
            state = AuthState.jsonDeserialize(vault.open(sealed, cipher))
            _locked.value = false
            _signedIn.value = state.isAuthorized()
            AppLog.i(TAG, "Unlocked")
        }.onFailure {
            AppLog.w(TAG, "Unlock failed: ${it.javaClass.simpleName}")
        }.isSuccess
    }

    /** When the app left the foreground, if it has not come back since. */
    private var backgroundedAt: Long? = null

    fun backgrounded(now: Long = System.currentTimeMillis()) { backgroundedAt = now }

    /**
     * The app returned. After five minutes or more away, a sealed session is locked again until the
     * screen lock opens it.
     */
    fun foregrounded(now: Long = System.currentTimeMillis()) {
        // A return with no recorded departure is ignored. Clearing the mark means a second
        // foregrounded() does not lock again.
        val leftAt = backgroundedAt ?: return
        val elapsed = now - leftAt
        backgroundedAt = null
        // The limit is 300 000 ms, five minutes: 299 s away keeps the session open, 300 s locks
        // it. Tokens are only dropped when a sealed copy can restore them.
        if (elapsed >= 300_000L && !_locked.value &&
            store.readSealed() != null && vault.usable()
        ) {
            // Drop the tokens held in memory; unlocking reads them back from the sealed store.
            state = AuthState()
            _locked.value = true
            AppLog.i(TAG, "Locked after ${elapsed / 1000}s away")
        }
    }

    /** The part of signing out that has no network in it, for every way the session can end. */
    private fun forgetSession() {
        state = AuthState()
        store.clear()
        vault.forget()
        _locked.value = false
        _signedIn.value = false
    }

    // region TokenSource

    override suspend fun accessToken(): String? {
        if (!state.isAuthorized) return null
        return fresh()
    }

    override suspend fun refresh(): String? {
        // Without a refresh token a forced refresh cannot succeed, so it is not attempted.
        if (state.refreshToken == null) return null
        return fresh(force = true)
    }

    override suspend fun signOut() {
        // Only the session kept on the device is dropped; nothing is sent to the server.
        forgetSession()
        AppLog.i(TAG, "Signed out")
    }

    /**
     * AppAuth decides whether the tokens are still good, refreshes them when they are not, and hands
     * back the access token. A failed refresh answers null.
     */
    private suspend fun fresh(force: Boolean = false): String? = suspendCancellableCoroutine { continuation ->
        if (force) state.setNeedsTokenRefresh(true)
        // Each branch resumes the continuation exactly once.
        state.performActionWithFreshTokens(service) { token, _, error ->
            when {
                error != null -> {
                    AppLog.w(TAG, "Token refresh failed: ${error.errorDescription ?: error.error}")
                    // Only a refusal from the token endpoint ends the session; any other failure keeps
                    // the refresh token for the next attempt.
                    if (error.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR) {
                        state = AuthState()
                        store.clear()
                        _signedIn.value = false
                    }
                    continuation.resume(null)
                }
                else -> {
                    // Stored after every success, because the refresh may have brought new tokens.
                    persist(state)
                    continuation.resume(token)
                }
            }
        }
    }

    // endregion

    // region interactive sign-in

    private var pendingConfig: AuthorizationServiceConfiguration? = null

    /**
     * Fetch the realm's configuration from the issuer's discovery document, giving up after
     * [DISCOVERY_TIMEOUT_MS].
     */
    private suspend fun configuration(): AuthorizationServiceConfiguration =
        withTimeout(DISCOVERY_TIMEOUT_MS) {
            // If discovery outlasts the timeout, the coroutine is cancelled and a late callback's
            // resume is ignored.
            suspendCancellableCoroutine { continuation ->
                val issuer = Uri.parse(settings.settings.value.issuer)
                AuthorizationServiceConfiguration.fetchFromIssuer(issuer, ConfigurationCallback(continuation, this@KeycloakTokenSource, issuer), AoaConnectionBuilder)
            }
        }

    /**
     * The intent that opens the realm's sign-in page.
     */
    suspend fun authorizationIntent(createAccount: Boolean = false): Intent {
        val configuration = configuration()
        val request = AuthorizationRequest.Builder(
            configuration,
            CLIENT_ID,
            ResponseTypeValues.CODE,
            Uri.parse(REDIRECT_URI),
        ).setScopes("openid", "profile", "email", "offline_access")
            // Asks the realm for the registration page rather than the sign-in one.
            .apply { if (createAccount) setPrompt("create") }
            .build()
        // Kept for onAuthorizationResult, which prefers it over the configuration carried back in
        // the response.
        pendingConfig = configuration
        return service.getAuthorizationRequestIntent(request)
    }

    /**
     * Finish sign-in from what came back on the redirect: exchange the code for the tokens, and store
     * them.
     */
    suspend fun onAuthorizationResult(data: Intent?): Result<Unit> {
        val response = data?.let { AuthorizationResponse.fromIntent(it) }
        val error = data?.let { AuthorizationException.fromIntent(it) }
        // Null data or no response means the browser flow ended without a code. The server's
        // description is preferred over the generic text.
        if (response == null) {
            pendingConfig = null
            return Result.failure(IllegalStateException(error?.errorDescription ?: error?.error ?: "Sign-in was cancelled"))
        }
        // Built apart from the live state, so a failed exchange leaves the current session
        // untouched.
        val attempt = AuthState(pendingConfig ?: response.request.configuration)
        attempt.update(response, error)
        return suspendCancellableCoroutine { continuation ->
            service.performTokenRequest(response.createTokenExchangeRequest()) { tokens, tokenError ->
                attempt.update(tokens, tokenError)
                if (tokens == null) {
                    pendingConfig = null
                    val cause = describe(tokenError, "No tokens came back")
                    AppLog.w(TAG, "Token exchange failed: $cause")
                    continuation.resume(Result.failure(IllegalStateException(cause)))
                    return@performTokenRequest
                }
                // The new session replaces the current one only once the tokens have come back.
                state = attempt
                pendingConfig = null
                persist(state)
                _signedIn.value = state.isAuthorized
                AppLog.i(TAG, "Signed in")
                continuation.resume(Result.success(Unit))
            }
        }
    }

    /**
     * The single readable line behind a sign-in that went wrong, without repeating the cause's message
     * when it says the same; [fallback] when there is nothing to say.
     */
    internal fun describe(error: AuthorizationException?, fallback: String): String = when {
        // Example: reason "Invalid grant" with a cause "timeout" gives "Invalid grant — timeout".
        // When the cause says "Invalid grant" too, it is dropped. When both are null, the result
        // is fallback.
        error == null -> fallback
        else -> {
            val reason = error.errorDescription ?: error.error
            listOfNotNull(
                reason,
                error.cause?.message?.takeIf { it.isNotBlank() && it != reason },
            ).joinToString(" — ").ifBlank { fallback }
        }
    }

    // endregion

    val isSignedIn: Boolean get() = state.isAuthorized || _locked.value

    fun close() = service.dispose()

    private companion object {
        const val TAG = "Auth"
        const val CLIENT_ID = "android"

        const val REDIRECT_URI = "com.vallevik.billscanner://oauth2redirect"

        // 20 000 ms, that is 20 seconds.
        const val DISCOVERY_TIMEOUT_MS = 20_000L
    }
}
