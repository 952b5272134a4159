// Stand-in for the device's AndroidKeyStore, which Robolectric does not provide: a JCA provider
// named "AndroidKeyStore" whose KeyStore, AES KeyGenerator and RSA KeyPairGenerator keep the keys
// they make in memory for the run, under the alias of the KeyGenParameterSpec they are given. The
// keys are plain JDK keys: no hardware, and no user-authentication binding (the biometric prompt is
// played by Robolectric's shadows). KeyStoreStandInPlugin installs it before each test's
// application starts (EncryptedSharedPreferences and SessionVault need it); the start does the same.
package com.vallevik.billscanner.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    /** The public half of a key pair, as the Keystore hands it out: inside a certificate. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "Keystore certificate of ${key.algorithm} key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
            is KeyPair -> entry.private
            else -> entry as? SecretKey
        }
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is SecretKey) key else throw UnsupportedOperationException("Import of ${key.algorithm}")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { (it.value as? KeyPair)?.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = aliasOf(params)
            size = sizeOf(params) ?: size
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            alias?.let { entries[it] = key }
            return key
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var size = 2048
        override fun initialize(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = aliasOf(params)
            size = sizeOf(params) ?: size
        }
        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(size) }.generateKeyPair()
            alias?.let { entries[it] = pair }
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Alias to a SecretKey or a KeyPair; kept for the JVM's life, as the device keeps its keys. */
        private val entries: MutableMap<String, Any> = ConcurrentHashMap()

        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }

        // Read by name, so the spec may come from any class loader (Robolectric's or the JVM's).
        private fun aliasOf(spec: AlgorithmParameterSpec): String =
            spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String

        private fun sizeOf(spec: AlgorithmParameterSpec): Int? =
            (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 }
    }
}

/** Installs [AndroidKeyStoreStandIn] before Robolectric creates each test's application. */
class KeyStoreStandInPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreStandIn.install()
}
