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
    // A look that read the settings before the choice was stored settles the gate again: choose
    // until the session acts in a company that the settings remember for the signed-in user.
    withTimeout(10_000) {
        while (aoa.session.company.value.let { it == null || it != container.serverSettings.settings.value.companyFor(aoa.session.me.value?.subject) }) {
            if (aoa.session.company.value == null) aoa.session.choose(aoa.session.companies.value.first())
            delay(100)
        }
    }
}
