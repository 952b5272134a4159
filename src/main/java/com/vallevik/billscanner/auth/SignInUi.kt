package com.vallevik.billscanner.auth

/** What the sign-in shows: nothing going on, a sign-in underway, or why the last one failed. */
sealed interface SignInUi {
    data object Idle : SignInUi
    data object Working : SignInUi
    data class Failed(val message: String) : SignInUi
}
