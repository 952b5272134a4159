package com.vallevik.billscanner.testing

import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.settings.ServerMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Points the app's own container at [mode] (REAL: the AOA stand-in at [baseUrl], signed in with a
 * dev token), without the fake's drawn failures, and waits until it acts in the first company offered.
 */
fun BillScannerApp.actIn(mode: ServerMode, baseUrl: String? = null): Unit = runBlocking {
    container.ready.first { it }
    val aoa = container.aoa
    aoa.fakeRepositoryForTests.failureRate = 0.0
    container.serverSettings.update { it.copy(mode = mode, baseUrl = baseUrl ?: it.baseUrl, devToken = "ada") }
    // The refresh that the switch starts may still reach the previous mode's repository.
    withTimeout(20_000) {
        while (aoa.session.companies.value.isEmpty()) {
            aoa.session.awaitRefresh()
            delay(100)
        }
    }
    aoa.session.choose(aoa.session.companies.value.first())
    withTimeout(10_000) { aoa.session.company.first { it != null } }
    Unit
}
