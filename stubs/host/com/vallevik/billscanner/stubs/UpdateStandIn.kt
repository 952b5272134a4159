// Stand-in for the update server (which can't be had here). It serves, over https on localhost at a
// port chosen at run time, /app/version.json and the APK it names. The APK is made when a version is
// offered: the project's own manifest (the copy build-tools/android.sh gives aapt) with the offered
// versionCode, linked with Debian's aapt and signed with Debian's apksigner (v1 and v2; no v4 file)
// under the "app" key (the one the installed app is signed with, see PackageArchiveStandIn) or the
// "other" key, both made with keytool for the run. Until a version is offered, version.json is 404.
// The app reaches it through the JVM property billscanner.update_url, which [url] is for; the host
// name updates.example resolves here through jdk.net.hosts.file.
package com.vallevik.billscanner.stubs

import java.io.File
import org.conscrypt.Conscrypt
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class UpdateStandIn : AutoCloseable {

    // Started in a test's @BeforeClass, before Robolectric puts Conscrypt first, a JDK TLS server
    // would not complete handshakes once it has; so Conscrypt goes first here too.
    private val server = run {
        if (Security.getProvider("Conscrypt") == null) Security.insertProviderAt(Conscrypt.newProvider(), 1)
        standInHttpsServer()
    }
    private val target = System.getProperty("javax.net.ssl.trustStore")?.let { File(it).parentFile.parentFile } ?: File("target")
    private val dir = File(target, "stubs-update").apply { mkdirs() }
    private val keys = File(dir, "keys.p12")
    private val apks = ConcurrentHashMap<String, ByteArray>()
    @Volatile private var versionJson: String? = null

    val url: String = "https://updates.example:${server.address.port}/app/version.json"

    init {
        for (alias in listOf(APP_KEY, OTHER_KEY)) {
            if (!keys.exists() || run("keytool", "-list", "-alias", alias, "-keystore", keys.path, "-storepass", PASSWORD) != 0) {
                check(run("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-alias", alias, "-dname", "CN=$alias", "-keystore", keys.path, "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD) == 0) { "keytool failed" }
            }
        }
        server.createContext("/app/") { exchange ->
            val body = when (val name = exchange.requestURI.path.removePrefix("/app/")) {
                "version.json" -> versionJson?.toByteArray()
                else -> apks[name]
            }
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) } }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** The DER certificate of [alias]'s key. */
    fun certificate(alias: String = APP_KEY): ByteArray =
        KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            .getCertificate(alias).encoded

    /**
     * Offers [versionCode], in an APK signed by [signer]; version.json names [sha256] when given,
     * else the APK's own, and the app key's certificate.
     */
    fun offer(versionCode: Long, required: Boolean = false, signer: String = APP_KEY, sha256: String? = null) {
        val name = "billscanner-$versionCode-$signer.apk"
        val bytes = apks.getOrPut(name) { build(versionCode, signer) }
        versionJson = """{"versionCode": $versionCode, "versionName": "0.2.$versionCode", "notes": "Faster sync.",
            "url": "$name", "sha256": "${sha256 ?: hex(bytes)}", "required": $required,
            "cert_sha256": "${hex(certificate())}"}"""
    }

    private fun build(versionCode: Long, signer: String): ByteArray {
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText(File(target, "aapt/AndroidManifest.xml").readText()
            .replace(Regex("android:versionCode=\"\\d+\""), "android:versionCode=\"$versionCode\"")
            .replace(Regex("android:versionName=\"[^\"]*\""), "android:versionName=\"0.2.$versionCode\""))
        val unsigned = File(dir, "unsigned.apk")
        val signed = File(dir, "signed.apk").apply { delete() }
        // The app's resources first, then the libraries' as build-tools/android.sh cleaned them.
        val res = listOf(File(target.absoluteFile.parentFile, "src/main/res")) +
            File(target, "aapt/res").listFiles().orEmpty().sorted()
        check(run("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest.path,
            *res.flatMap { listOf("-S", it.path) }.toTypedArray(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path) == 0) { "aapt failed" }
        check(run("apksigner", "sign", "--ks", keys.path, "--ks-pass", "pass:$PASSWORD", "--ks-key-alias", signer,
            "--min-sdk-version", "26", "--v1-signing-enabled", "true", "--v4-signing-enabled", "false",
            "--out", signed.path, unsigned.path) == 0) { "apksigner failed" }
        return signed.readBytes()
    }

    override fun close() = server.stop(0)

    private fun run(vararg command: String): Int =
        ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val APP_KEY = "app"
        const val OTHER_KEY = "other"
        private const val PASSWORD = "changeit"
    }
}
