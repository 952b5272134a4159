package com.vallevik.billscanner.data.upload

import android.content.Context

import androidx.core.content.edit

import java.util.UUID

/**
 * The scanning run a page belongs to. A continuous run of pages shares one id.
 *
 * The break is pages of a *different company*, or a run left idle past [RUN_WINDOW_MS].
 * [continuesRun] is a pure decision so the boundary is drawn once.
 *
 * Only one run id is kept at a time.
 */
class ScanSession(context: Context) {
    private val prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** The run to add the next page to — same company and not idle past [RUN_WINDOW_MS], else a
     *  fresh one. */
    fun current(companyId: String?, now: Long = System.currentTimeMillis()): String {
        val pending = prefs.getString(KEY_ID, null)
        // A stored 0 means no touch was recorded, and continuesRun never continues from 0.
        val lastTouched = prefs.getLong(KEY_TOUCHED, 0)
        val pendingCompany = prefs.getString(KEY_COMPANY, null)
        // A clock set back (now before lastTouched) starts a fresh run, and a null company matches
        // only null.
        val id =
            if (pending != null && continuesRun(lastTouched, pendingCompany, now, companyId)) {
                pending
            } else {
                UUID.randomUUID().toString()
            }
        // Every call restamps the time, so the window counts from the last page, not the run's
        // start.
        prefs.edit {
            putString(KEY_ID, id)
            putLong(KEY_TOUCHED, now)
            putString(KEY_COMPANY, companyId)
        }
        return id
    }

    /**
     * The run currently open, or null.
     *
     * Does NOT close runs that have gone idle; only [finish] or a page for a different company
     * ends a run.
     */
    fun peek(): String? = prefs.getString(KEY_ID, null)

    /** Seal the open run. */
    fun finish() {
        // With the id gone, the next current() always mints a new run.
        prefs.edit { remove(KEY_ID).remove(KEY_TOUCHED).remove(KEY_COMPANY) }
    }

    /**
     * RUN_WINDOW_MS is 30 × 60,000 = 1,800,000 ms; a page exactly 30 minutes after the last still
     * continues.
     */
    companion object {
        private const val FILE_NAME = "scan_session"
        private const val KEY_ID = "id"
        private const val KEY_TOUCHED = "touched_at"
        private const val KEY_COMPANY = "company_id"

        /** How long a run waits for its next page before it is dead. */
        const val RUN_WINDOW_MS = 30 * 60_000L

        /**
         * Whether a page originated now (company [companyId], at [now]) continues the run last
         * touched at [lastTouched] on [runCompanyId]. True only for the same company inside the
         * window.
         */
        fun continuesRun(
            lastTouched: Long,
            runCompanyId: String?,
            now: Long,
            companyId: String?,
            window: Long = RUN_WINDOW_MS,
        ): Boolean =
            runCompanyId == companyId && lastTouched > 0 && now >= lastTouched && now - lastTouched <= window
    }
}
