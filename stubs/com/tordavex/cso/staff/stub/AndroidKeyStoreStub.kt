// Stand-in for the Android Keystore, used by the tests and the start: Robolectric has no
// "AndroidKeyStore" provider, so this one keeps plain AES keys in memory under their aliases.
package com.tordavex.cso.staff.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"

    // Shared by every KeyStore instance, like the device's keystore.
    private val keys = ConcurrentHashMap<String, Key>()

    // A provider left by another Robolectric sandbox holds classes of another class loader, so
    // it is replaced rather than kept.
    @Synchronized
    fun install() {
        val existing = Security.getProvider(NAME)
        if (existing is StubProvider) return
        if (existing != null) Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory Android Keystore stand-in") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StubKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StubKeyStore()
            })
            putService(object : Service(this, "KeyGenerator", "AES", StubAesKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StubAesKeyGenerator()
            })
        }
    }

    private class StubAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            // Only the key size is taken from the spec; purposes, block modes and other limits are
            // not enforced. The raw key bytes also stay readable through getEncoded, unlike real
            // Android Keystore keys, which enforce those limits and give back no key material.
            val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 256) / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    private class StubKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of this call rather than when the key was made, unlike the real keystore,
         * which reports the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
