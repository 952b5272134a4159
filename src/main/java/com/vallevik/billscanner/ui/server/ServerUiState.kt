package com.vallevik.billscanner.ui.server

import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me

/** Immutable UI state of the server screen. */
data class ServerUiState(
    val health: Health? = null,
    val capabilities: Capabilities? = null,
    val me: Me? = null,
    val companies: List<Company> = emptyList(),
    val checking: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    // Whether the server offers these management surfaces.
    val offersUsers: Boolean = false,
    val offersRoles: Boolean = false,
    val offersDepartments: Boolean = false,
    val offersProjects: Boolean = false,
    val offersRequests: Boolean = false,
)
