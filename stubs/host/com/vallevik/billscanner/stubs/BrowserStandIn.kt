// Stand-in for the phone's browser in the sign-in (a device part Robolectric lacks): install() makes
// a browser package known, so AppAuth finds one to open; completeSignIn() takes the authorization
// intent the app started, runs AppAuth's own AuthorizationManagementActivity with it, follows the
// page it opens to the Keycloak stand-in, and hands the redirect back to the app as the browser and
// AppAuth's redirect receiver would.
package com.vallevik.billscanner.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import net.openid.appauth.AuthorizationManagementActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object BrowserStandIn {

    private const val PACKAGE = "org.example.browser"

    fun install(context: Context) {
        val packages = shadowOf(context.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(byteArrayOf(1)))
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val browser = ComponentName(PACKAGE, "$PACKAGE.Browser")
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /** Signs in through the page the app opened from [app]; returns the redirect handed back. */
    fun completeSignIn(app: Activity): Uri {
        val started = shadowOf(app).nextStartedActivityForResult ?: error("The app opened no sign-in")
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, started.intent).setup()
        val page = shadowOf(management.get()).nextStartedActivity?.data ?: error("No sign-in page was opened")
        val redirect = Uri.parse(KeycloakStandIn.redirectFor(page.toString()))
        management.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect)).resume()
        val result = shadowOf(management.get())
        shadowOf(app).receiveResult(started.intent, result.resultCode, result.resultIntent)
        return redirect
    }
}
