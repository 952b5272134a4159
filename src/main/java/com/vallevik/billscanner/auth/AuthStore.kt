package com.vallevik.billscanner.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import net.openid.appauth.AuthState

/**
 * Persists the [AuthState] in EncryptedSharedPreferences. The prefs file and
 * its key are only created when the prefs are first used, not at construction.
 */
class AuthStore(context: Context) {

    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun read(): AuthState {
        // Nothing stored yields a fresh, empty AuthState.
        val json = prefs.getString(KEY_STATE, null) ?: return AuthState()
        // Unparseable JSON also yields a fresh AuthState instead of throwing.
        return runCatching { AuthState.jsonDeserialize(json) }.getOrElse { AuthState() }
    }

    fun write(state: AuthState) {
        // apply() updates memory at once and writes to disk in the background.
        prefs.edit()
            .putString(KEY_STATE, state.jsonSerializeString())
            .remove(KEY_SEALED) // a plain state replaces any sealed one
            .apply()
    }

    /** The sealed state, or null. */
    fun readSealed(): String? = prefs.getString(KEY_SEALED, null)

    fun writeSealed(sealed: String) {
        // Plain and sealed states exclude each other: writing either removes the other.
        prefs.edit().putString(KEY_SEALED, sealed).remove(KEY_STATE).apply()
    }

    /** Drops both the plain and the sealed state. */
    fun clear() {
        prefs.edit().remove(KEY_STATE).remove(KEY_SEALED).apply()
    }

    /**
     * Kept in the same encrypted file, but clear() does not remove it, so it outlives cleared
     * tokens.
     */
    var lockNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_LOCK_NOTICE, false)
        set(value) = prefs.edit().putBoolean(KEY_LOCK_NOTICE, value).apply()

    private companion object {
        // Renaming the file or any key leaves values already stored under the old names unread.
        const val FILE_NAME = "oidc_tokens"
        const val KEY_STATE = "auth_state"
        const val KEY_SEALED = "auth_state_sealed"
        const val KEY_LOCK_NOTICE = "lock_notice_shown"
    }
}
