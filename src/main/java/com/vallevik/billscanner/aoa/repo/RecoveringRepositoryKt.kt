@file:JvmName("RecoveringRepositoryKt")

package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.net.ApiException

/** True for a 403 response carrying the `not_a_member` error code. */
fun ApiException.isNotAMember(): Boolean =
    statusCode == 403 && code == "not_a_member"
