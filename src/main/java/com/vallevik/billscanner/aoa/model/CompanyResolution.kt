package com.vallevik.billscanner.aoa.model

sealed interface CompanyResolution {
    /** Use exactly this - never prompt. */
    data class Only(val selection: CompanySelection) : CompanyResolution

    /**
     * Remembered selection reused; also returned unchecked when no membership list was known.
     */
    data class Keep(val selection: CompanySelection) : CompanyResolution

    /** The remembered company is no longer offered; [reason] says why. */
    data class Forget(val reason: String) : CompanyResolution

    /** The user has to choose - never assumed. */
    data object Ask : CompanyResolution

    /** Signed in, zero memberships. */
    data object NoMemberships : CompanyResolution
}
