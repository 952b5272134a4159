/*
 * Forwards each string it receives to the view model's setBaseUrl.
 */
package com.vallevik.billscanner.ui.server

private class SetBaseUrlRef(private val vm: ServerViewModel) : (String) -> Unit {
    override fun invoke(value: String) = vm.setBaseUrl(value)
}
