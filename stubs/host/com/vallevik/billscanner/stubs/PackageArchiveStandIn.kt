// Stand-in for the device's package manager reading an APK file (a device part Robolectric lacks:
// its getPackageArchiveInfo can't check signatures on the JVM). The package name and versionCode
// come from the framework's own APK parser; the signers from the JDK's verification of the APK's
// JAR (v1) signature, which fails on any changed entry. signInstalledApp() records which certificate
// the installed app is signed with, as a phone knows. Register it with @Config(shadows = [...]).
package com.vallevik.billscanner.stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.pm.parsing.ApkLiteParseUtils
import android.content.pm.parsing.result.ParseTypeImpl
import java.io.File
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class PackageArchiveStandIn : ShadowApplicationPackageManager() {

    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val lite = ApkLiteParseUtils.parseApkLite(ParseTypeImpl.forDefaultParsing().reset(), File(archiveFilePath), 0)
        if (lite.isError) return null
        return PackageInfo().apply {
            packageName = lite.result.packageName
            longVersionCode = lite.result.longVersionCode
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
                signingInfo = signingInfo(runCatching { signers(archiveFilePath) }.getOrDefault(emptyList()))
            }
        }
    }

    companion object {
        fun signInstalledApp(context: Context, certificate: ByteArray) {
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
                signingInfo(listOf(certificate))
        }

        private fun signingInfo(certificates: List<ByteArray>): SigningInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also {
                (Shadow.extract(it) as ShadowSigningInfo).setSignatures(certificates.map(::Signature).toTypedArray())
            }

        /** Each entry read in full, so the JDK checks its digest; then who signed them (none if one is unsigned). */
        private fun signers(path: String): List<ByteArray> = JarFile(File(path), true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.flatMap { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                val signers = entry.codeSigners ?: return@use emptyList()
                signers.map { it.signerCertPath.certificates.first().encoded }
            }.distinctBy { it.toList() }
        }
    }
}
