/*
 * Hosts the app's Compose UI drawn edge to edge under transparent dark status and navigation bars.
 * It tells the application container's keycloak object when the activity starts and stops.
 */
package com.vallevik.billscanner

import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onStart() {
        super.onStart()
        (application as BillScannerApp).container.keycloak.foregrounded()
    }

    /**
     * backgrounded runs before super.onStop, mirroring onStart, where the super call comes first.
     */
    override fun onStop() {
        (application as BillScannerApp).container.keycloak.backgrounded()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        setContent {
            App()
        }
    }
}
