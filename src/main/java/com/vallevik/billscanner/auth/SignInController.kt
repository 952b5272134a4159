package com.vallevik.billscanner.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks one sign-in at a time, so the screen can show what is going on.
 *
 * It makes no calls of its own; it only records what is happening.
 */
class SignInController {

    private val _state = MutableStateFlow<SignInUi>(SignInUi.Idle)
    val state: StateFlow<SignInUi> = _state.asStateFlow()

    /** Whether a sign-in is underway, as a plain question rather than a state to match on. */
    val working: Boolean
        get() = _state.value is SignInUi.Working

    /** The reason a failed sign-in is being reported, or null when nothing has failed. */
    val errorMessage: String?
        get() = (_state.value as? SignInUi.Failed)?.message

    /**
     * Starts a sign-in. Returns false when one is already underway, so only one
     * sign-in goes out however many callers ask for it.
     */
    fun begin(): Boolean {
        // Only succeeded, failed or cancelled move the state off Working, so begin keeps returning
        // false until one of them is called.
        if (_state.value is SignInUi.Working) return false
        _state.value = SignInUi.Working
        return true
    }

    fun succeeded() {
        _state.value = SignInUi.Idle
    }

    /**
     * Failed, and the words are kept so somebody can read them.
     *
     * A blank message is treated as no message at all.
     */
    fun failed(message: String?) {
        // Both null and "  " end up as the fallback text, so a Failed state never carries a blank
        // reason.
        val reason = message?.takeUnless { it.isBlank() }
            ?: "Sign-in failed, and the reason was not given."
        _state.value = SignInUi.Failed(reason)
    }

    /** The sign-in was stopped before it finished; reported as a failure rather than dropped back to idle. */
    fun cancelled() {
        _state.value = SignInUi.Failed("Sign-in was cancelled.")
    }

    /** The reason has been read, so a failure goes back to idle. */
    fun errorShown() {
        // Only a failure is cleared; a late call while a newer sign-in is Working leaves it
        // running.
        if (_state.value is SignInUi.Failed) _state.value = SignInUi.Idle
    }
}
