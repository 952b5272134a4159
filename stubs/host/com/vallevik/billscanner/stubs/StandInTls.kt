// The https side of the stand-in servers: a JDK HttpsServer on a port chosen at run time, with the
// self-signed certificate for localhost that build-tools/android.sh makes beside the trust store
// that the tests and the start trust (javax.net.ssl.trustStore).
package com.vallevik.billscanner.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun standInHttpsServer(): HttpsServer {
    val dir = System.getProperty("javax.net.ssl.trustStore")?.let { File(it).parentFile } ?: File("target/stubs-tls")
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        File(dir, "server.p12").inputStream().use { load(it, password) }
    }
    val tls = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
    }
    return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
    }
}
