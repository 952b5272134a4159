/*
 * Holds the fixed composable content for a company picker screen as lambdas stored once in an
 * object, so each use receives the same instance. The top bar builds a TopAppBar whose title slot
 * reuses the stored title lambda.
 */
package com.vallevik.billscanner.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCompanyPickerScreen {
    val chooseACompanyText: @Composable () -> Unit =
            {
                Text("Choose a company")
            }


    /**
     * OptIn is required because TopAppBar is marked experimental in Material3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val topBar: @Composable () -> Unit =
            {
                TopAppBar(title = ComposableSingletonsCompanyPickerScreen.chooseACompanyText)
            }


    /**
     * The RowScope receiver fits Row-based content slots such as those of Material3 buttons.
     */
    val tryAgainText: @Composable RowScope.() -> Unit =
            {
                Text("Try again")
            }


    val settingsText: @Composable RowScope.() -> Unit =
            {
                Text("Settings")
            }

}
