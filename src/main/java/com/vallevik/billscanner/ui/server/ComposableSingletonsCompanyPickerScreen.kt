package com.vallevik.billscanner.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * Nothing is captured, so each val holds one instance that is reused on every recomposition.
 */
internal object ComposableSingletonsCompanyPickerScreen {
    val `lambda-1`: @Composable () -> Unit =
            {
                Text("Choose a company")
            }


    @OptIn(ExperimentalMaterial3Api::class)
    val `lambda-2`: @Composable () -> Unit =
            {
                TopAppBar(title = ComposableSingletonsCompanyPickerScreen.`lambda-1`)
            }


    /**
     * The RowScope receiver matches a button's content slot. The title lambdas above take no
     * receiver.
     */
    val `lambda-3`: @Composable RowScope.() -> Unit =
            {
                Text("Try again")
            }


    val `lambda-4`: @Composable RowScope.() -> Unit =
            {
                Text("Settings")
            }

}
