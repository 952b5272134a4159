package com.vallevik.billscanner.auth

import kotlinx.coroutines.flow.Flow

/**
 * What a network client needs from auth: a current bearer token, minted
 * and refreshed by the auth layer.
 */
interface TokenSource {

    /** A current access token, or null when there is no session. */
    suspend fun accessToken(): String?

    /** Holds while a valid session exists. */
    val signedIn: Flow<Boolean>

    /** Forces a refresh, for when the cached token is no longer accepted; null when none came. */
    suspend fun refresh(): String?

    /** Drops the token and the account. The caller is then signed out. */
    suspend fun signOut()
}
