package com.vallevik.billscanner.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.BillScannerApp

/** The app's [AppContainer], reached from any screen through the Application. */
@Composable
fun appContainer(): AppContainer =
    (LocalContext.current.applicationContext as BillScannerApp).container
