package com.vallevik.billscanner.data.settings

import android.content.Context
import com.vallevik.billscanner.AppLog
import java.io.File

/**
 * Removes the old Gemini settings file, and the key it held.
 */
object LegacySecrets {

    private const val GEMINI_PREFS = "secure_settings"

    /** Removes the old file when it is present. Returns whether it was deleted. */
    fun erase(context: Context): Boolean {
        if (!file(context, GEMINI_PREFS).exists()) return false
        val deleted = context.deleteSharedPreferences(GEMINI_PREFS)
        AppLog.i(
            "App",
            if (deleted) "Removed the old Gemini settings file; the key it held is gone."
            else "Could not remove the old Gemini settings file."
        )
        return deleted
    }

    private fun file(context: Context, name: String): File =
        File(File(context.applicationInfo.dataDir, "shared_prefs"), "$name.xml")
}
