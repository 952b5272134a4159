/*
 * Adapts ScanViewModel.setDepartment to a (String) -> Unit callback, passing each string straight
 * through.
 */
package com.vallevik.billscanner.ui.scan

@Suppress("RemoveRedundantQualifierName", "INVISIBLE_REFERENCE")
private class SetDepartmentFunction(
    private val viewModel: ScanViewModel,
) : (String) -> Unit {
    override fun invoke(s: String) {
        viewModel.setDepartment(s)
    }
}
