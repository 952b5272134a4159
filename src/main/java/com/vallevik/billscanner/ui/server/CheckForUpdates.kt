package com.vallevik.billscanner.ui.server

import com.vallevik.billscanner.AppContainer

/** Run the app updater's check, passing `true` to it. */
internal suspend fun checkForUpdates(container: AppContainer) {
    // Exceptions from the check are not caught here; they reach the caller.
    container.updater.check(true)
}
