/*
 * Forwards each string it receives to the view model's setDevToken.
 */
package com.vallevik.billscanner.ui.server

private class SetDevTokenRef(private val vm: ServerViewModel) : (String) -> Unit {
    override fun invoke(value: String) = vm.setDevToken(value)
}
