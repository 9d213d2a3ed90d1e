// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name that
// keeps secret keys in memory, with the AES KeyGenerator that MasterKey asks for. The start and the
// tests register it before MainActivity runs; the app itself never ships it.
package ru.evnotia.tv.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = AesGenerator()
        })
    }

    fun register() {
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        /**
         * AndroidKeyStore keys give no raw bytes and stay in the device's key storage across
         * restarts. This makes a plain SecretKeySpec held only in memory, and it enforces none of
         * the spec's purposes, block modes or paddings.
         */
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(if (spec.keySize > 0) spec.keySize / 8 else 32).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { secretKeys[spec.keystoreAlias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineContainsAlias(alias: String) = secretKeys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = secretKeys.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(secretKeys.keys.toList())
        override fun engineSize() = secretKeys.size
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        /**
         * Returns the time of the call, whereas AndroidKeyStore gives the date the entry was made.
         */
        override fun engineGetCreationDate(alias: String) = if (secretKeys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { secretKeys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }
}
