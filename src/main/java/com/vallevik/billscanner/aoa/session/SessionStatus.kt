package com.vallevik.billscanner.aoa.session

import com.vallevik.billscanner.aoa.model.CompanySelection

/**
 * Where the AOA session stands.
 */
sealed interface SessionStatus {

    data object Loading : SessionStatus

    data class NeedsSignIn(val reason: String? = null) : SessionStatus

    data object NoMemberships : SessionStatus

    /** A company has been selected. */
    data class Ready(val company: CompanySelection) : SessionStatus

    /**
     * Like NeedsSignIn, the reason is optional; null means none was given.
     */
    data class NeedsCompany(val reason: String? = null) : SessionStatus
}
