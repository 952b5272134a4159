/*
 * Keeps the server settings in an encrypted preferences file and publishes the latest copy through
 * a state flow. load first runs two one-time steps, pinning a starting mode and rewriting the
 * retired server address, then reads every key into a ServerSettings, using defaults for missing
 * or blank values. save writes every field, trimming the URLs, then calls load so the flow matches
 * what was stored. update builds on the flow's current value, so before load runs its changes
 * start from the defaults.
 */
package com.vallevik.billscanner.data.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.vallevik.billscanner.aoa.model.CompanySelection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ServerSettingsStore(context: Context) {

    /**
     * The master key and the encrypted file are built on first access, so constructing the store
     * does no disk work.
     */
    private val prefs by lazy {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Holds the defaults until load or save runs.
     */
    private val _settings = MutableStateFlow(ServerSettings())
    val settings: StateFlow<ServerSettings> = _settings.asStateFlow()

    /** Pins the starting mode, moves off the retired address, then reads and publishes the settings. */
    fun load(): ServerSettings {
        pinTheStartingMode()
        moveOffTheRetiredAddress()
        return read().also { _settings.value = it }
    }

    /**
     * Writes the starting mode once: REAL for an empty store, FAKE for one that already holds settings.
     */
    private fun pinTheStartingMode() {
        if (prefs.contains(KEY_MODE)) return
        // Checked before the mode is written, so any existing key, such as a saved base URL, marks
        // the home as not fresh and pins FAKE.
        val fresh = prefs.all.isEmpty()
        val editor = prefs.edit()
        editor.putString(KEY_MODE, startingMode(fresh).name)
        editor.apply()
    }

    /** See [RetiredServerAddress]. Once. */
    private fun moveOffTheRetiredAddress() {
        // The flag is set even when nothing matched, so later loads skip the rewrite.
        if (prefs.getBoolean(KEY_MOVED_TO_SERVER_NAME, false)) return
        val stored = RetiredServerAddress.Stored(
            baseUrl = prefs.getString(KEY_BASE_URL, null),
            issuer = prefs.getString(KEY_ISSUER, null),
            companies = readCompanies(),
        )
        val moved = RetiredServerAddress.moved(stored)
        val editor = prefs.edit()
        // Only changed fields are written, so a key that was absent stays absent and falls back to
        // its default in read.
        if (moved.baseUrl != stored.baseUrl) editor.putString(KEY_BASE_URL, moved.baseUrl)
        if (moved.issuer != stored.issuer) editor.putString(KEY_ISSUER, moved.issuer)
        if (moved.companies != stored.companies) {
            editor.putString(KEY_COMPANIES, json.encodeToString(moved.companies))
        }
        editor.putBoolean(KEY_MOVED_TO_SERVER_NAME, true)
        editor.apply()
    }

    private fun read() = ServerSettings(
        // A mode that does not read falls back to REAL.
        mode = runCatching {
            // A missing mode reads as REAL; an unknown name makes valueOf throw, and runCatching
            // turns that into REAL too.
            ServerMode.valueOf(prefs.getString(KEY_MODE, null) ?: startingMode(fresh = true).name)
        }.getOrDefault(ServerMode.REAL),
        baseUrl = prefs.getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }
            ?: ServerSettings.DEFAULT_BASE_URL,
        issuer = prefs.getString(KEY_ISSUER, null)?.takeIf { it.isNotBlank() }
            ?: ServerSettings.DEFAULT_ISSUER,
        companies = readCompanies(),
        devToken = prefs.getString(KEY_DEV_TOKEN, null)?.takeIf { it.isNotBlank() },
        showAllTab = prefs.getBoolean(KEY_SHOW_ALL_TAB, false),
    )

    fun save(settings: ServerSettings) {
        prefs.edit {
            putString(KEY_MODE, settings.mode.name)
            putString(KEY_BASE_URL, settings.baseUrl.trim().trimEnd('/'))
            putString(KEY_ISSUER, settings.issuer.trim().trimEnd('/'))
            putString(KEY_COMPANIES, json.encodeToString(settings.companies))
            remove(KEY_LEGACY_COMPANY_ID)
            remove(KEY_LEGACY_COMPANY_NAME)
            // A null or blank token is put as null, which removes the key, so read then returns
            // null.
            putString(KEY_DEV_TOKEN, settings.devToken?.trim()?.takeIf { it.isNotBlank() })
            putBoolean(KEY_SHOW_ALL_TAB, settings.showAllTab)
        }
        // Re-read so the flow matches what was written.
        _settings.value = load()
    }

    /** Saves [change] applied to the current settings. */
    fun update(change: (ServerSettings) -> ServerSettings) = save(change(_settings.value))

    // A payload that no longer reads forgets the companies.
    private fun readCompanies(): Map<String, CompanySelection> {
        // With no stored payload the result is an empty map.
        val stored = prefs.getString(KEY_COMPANIES, null) ?: return emptyMap()
        return runCatching {
            json.decodeFromString<Map<String, CompanySelection>>(stored)
        }.getOrDefault(emptyMap())
    }

    private companion object {
        const val FILE_NAME = "server_settings"
        const val KEY_MODE = "mode"
        const val KEY_BASE_URL = "base_url"
        const val KEY_ISSUER = "issuer"
        // The old single-company selection keys, removed on save.
        const val KEY_LEGACY_COMPANY_ID = "company_id"
        const val KEY_LEGACY_COMPANY_NAME = "company_name"
        const val KEY_COMPANIES = "company_selections"
        const val KEY_DEV_TOKEN = "dev_token"
        const val KEY_SHOW_ALL_TAB = "show_all_tab"
        const val KEY_MOVED_TO_SERVER_NAME = "moved_to_server_name"

        /**
         * Unknown fields in stored CompanySelection entries are ignored, so payloads with extra
         * fields still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
