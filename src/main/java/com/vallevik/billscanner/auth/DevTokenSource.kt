package com.vallevik.billscanner.auth

import com.vallevik.billscanner.data.settings.ServerSettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The DEV_AUTH token pasted in Settings, kept encrypted with the server settings. A server that
 * rejects it gets no renewal: a dev token cannot be refreshed.
 */
class DevTokenSource(private val settings: ServerSettingsStore) : TokenSource {

    override suspend fun accessToken(): String? =
        settings.settings.value.devToken?.takeIf { it.isNotBlank() }

    override val signedIn: Flow<Boolean> = settings.settings.map { !it.devToken.isNullOrBlank() }

    override suspend fun refresh(): String? = null

    override suspend fun signOut() {
        withContext(Dispatchers.IO) { settings.update { it.copy(devToken = null) } }
    }
}
