/*
 * Keeps the fixed text labels of a server screen as composable lambdas stored once in an object,
 * so every use receives the same instance instead of a fresh lambda on each recomposition. Most
 * are RowScope extensions, matching Row-based content slots such as those of Material3 buttons.
 * The development token label has no receiver, so it fits a plain composable slot such as a title
 * or label.
 */
package com.vallevik.billscanner.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsServerScreen {
    /**
     * softWrap false with maxLines 1 keeps this label on a single line, clipping it rather than
     * wrapping when the row is too narrow.
     */
    val signOutText: @Composable RowScope.() -> Unit =
            {
                Text("Sign out", softWrap = false, maxLines = 1)
            }


    val dismissText: @Composable RowScope.() -> Unit =
            {
                Text("Dismiss")
            }


    val companySettingsText: @Composable RowScope.() -> Unit =
            {
                Text("Company settings")
            }


    val requestsToJoinText: @Composable RowScope.() -> Unit =
            {
                Text("Requests to join")
            }


    val usersText: @Composable RowScope.() -> Unit =
            {
                Text("Users")
            }


    val rolesText: @Composable RowScope.() -> Unit =
            {
                Text("Roles")
            }


    val departmentsText: @Composable RowScope.() -> Unit =
            {
                Text("Departments")
            }


    val projectsText: @Composable RowScope.() -> Unit =
            {
                Text("Projects")
            }


    val exportsText: @Composable RowScope.() -> Unit =
            {
                Text("Exports")
            }


    val localArchiveText: @Composable RowScope.() -> Unit =
            {
                Text("Local archive")
            }


    /**
     * Unlike its neighbours this label has no RowScope receiver, so it cannot be passed where a
     * RowScope slot is expected.
     */
    val developmentTokenText: @Composable () -> Unit =
            {
                Text("Development token")
            }


    val useThisTokenText: @Composable RowScope.() -> Unit =
            {
                Text("Use this token")
            }


    val clearText: @Composable RowScope.() -> Unit =
            {
                Text("Clear")
            }


    val saveText: @Composable RowScope.() -> Unit =
            {
                Text("Save")
            }

}
