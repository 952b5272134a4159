/*
 * Wraps the view model's signInErrorShown call as a no-argument function object.
 */
package com.vallevik.billscanner.ui.server

private class SignInErrorShownRef(private val vm: ServerViewModel) : () -> Unit {
    override fun invoke() = vm.signInErrorShown()
}
