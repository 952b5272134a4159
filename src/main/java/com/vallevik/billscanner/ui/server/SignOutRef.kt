/*
 * Holds the view model and app container and passes both to signOut on each call.
 */
package com.vallevik.billscanner.ui.server

import com.vallevik.billscanner.AppContainer

private class SignOutRef(
    private val vm: ServerViewModel,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() = signOut(vm, container)
}
