package com.vallevik.billscanner.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * None of these label lambdas capture anything, so all callers share one instance per val.
 */
internal object ComposableSingletonsServerScreen {
    /**
     * With no soft wrap and one line, the label stays on a single line when the row is narrow.
     * Excess text is clipped rather than wrapped.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit =
            {
                Text("Sign out", softWrap = false, maxLines = 1)
            }


    val `lambda-2`: @Composable RowScope.() -> Unit =
            {
                Text("Dismiss")
            }


    val `lambda-3`: @Composable RowScope.() -> Unit =
            {
                Text("Company settings")
            }


    val `lambda-4`: @Composable RowScope.() -> Unit =
            {
                Text("Requests to join")
            }


    val `lambda-5`: @Composable RowScope.() -> Unit =
            {
                Text("Users")
            }


    val `lambda-6`: @Composable RowScope.() -> Unit =
            {
                Text("Roles")
            }


    val `lambda-7`: @Composable RowScope.() -> Unit =
            {
                Text("Departments")
            }


    val `lambda-8`: @Composable RowScope.() -> Unit =
            {
                Text("Projects")
            }


    val `lambda-9`: @Composable RowScope.() -> Unit =
            {
                Text("Exports")
            }


    val `lambda-10`: @Composable RowScope.() -> Unit =
            {
                Text("Local archive")
            }


    /**
     * Only this one has no RowScope receiver, so it fits a plain slot such as a title rather than
     * a button's content.
     */
    val `lambda-11`: @Composable () -> Unit =
            {
                Text("Development token")
            }


    val `lambda-12`: @Composable RowScope.() -> Unit =
            {
                Text("Use this token")
            }


    val `lambda-13`: @Composable RowScope.() -> Unit =
            {
                Text("Clear")
            }


    val `lambda-14`: @Composable RowScope.() -> Unit =
            {
                Text("Save")
            }

}
