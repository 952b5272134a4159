/*
 * Wraps the view model's check call as a no-argument function object.
 */
package com.vallevik.billscanner.ui.server

private class CheckRef(private val vm: ServerViewModel) : () -> Unit {
    override fun invoke() = vm.check()
}
