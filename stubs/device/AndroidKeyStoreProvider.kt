// Stands in for Android's "AndroidKeyStore" JCA provider (KeyStore, KeyGenerator AES, KeyPairGenerator EC),
// which Robolectric lacks: KeyStore.getInstance("AndroidKeyStore") throws there. Software only: keys live
// in memory as plain JDK keys, so the JDK's Cipher and Signature use them; nothing enforces purposes,
// block modes or user authentication. StandInApplication.onCreate calls install() for every test, which
// starts each test with an empty store, as on a freshly installed app.
package device

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Software stand-in for the Android Keystore (tests only)") {
    private class Entry(val key: Key?, val cert: Certificate?, val date: Date = Date())
    private val saved = ConcurrentHashMap<String, Entry>()

    init {
        service("KeyStore", NAME) { Store() }
        service("KeyGenerator", "AES") { Aes() }
        service("KeyPairGenerator", "EC") { Ec() }
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        putService(object : Service(this@AndroidKeyStoreProvider, type, algorithm, AndroidKeyStoreProvider::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        })

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Registers a fresh, empty provider (last in the list, so unnamed look-ups keep the JDK's). */
        @JvmStatic fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }

        // KeyGenParameterSpec is read by reflection: the android.* class seen here may come from
        // another class loader (e.g. Robolectric's sandbox) than the one the app passes.
        private fun AlgorithmParameterSpec?.read(getter: String): Any? {
            if (this?.javaClass?.name != "android.security.keystore.KeyGenParameterSpec") {
                throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec, got $this")
            }
            return javaClass.getMethod(getter).invoke(this)
        }

        private fun noSpec(): Nothing = throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")

        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { all, part -> all + part }
            val n = body.size
            val length = when {
                n < 0x80 -> bytes(n)
                n < 0x100 -> bytes(0x81, n)
                else -> bytes(0x82, n shr 8, n and 0xFF)
            }
            return bytes(tag) + length + body
        }

        private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

        /** A minimal self-signed X.509 v3 certificate (CN=fake, serial 1), as Android makes for a new key pair. */
        private fun selfSigned(pair: KeyPair): X509Certificate {
            val ecdsaWithSha256 = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 4, 3, 2)))
            val name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 4, 3)), der(0x0C, "fake".toByteArray()))))
            val validity = der(0x30, der(0x17, "700101000000Z".toByteArray()), der(0x18, "20480101000000Z".toByteArray()))
            val tbs = der(0x30, der(0xA0, der(0x02, bytes(2))), der(0x02, bytes(1)), ecdsaWithSha256,
                name, validity, name, pair.public.encoded)
            val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(tbs); sign() }
            val cert = der(0x30, tbs, ecdsaWithSha256, der(0x03, bytes(0) + signature))
            return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(cert)) as X509Certificate
        }
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = saved[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = saved[alias]?.cert?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = saved[alias]?.cert
        override fun engineGetCreationDate(alias: String): Date? = saved[alias]?.date
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            saved[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded key entries")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { saved[alias] = Entry(null, cert) }
        override fun engineDeleteEntry(alias: String) { saved.remove(alias) }
        override fun engineAliases() = Collections.enumeration(saved.keys.toList())
        override fun engineContainsAlias(alias: String) = saved.containsKey(alias)
        override fun engineSize() = saved.size
        override fun engineIsKeyEntry(alias: String) = saved[alias]?.key != null
        override fun engineIsCertificateEntry(alias: String) = saved[alias]?.let { it.key == null } ?: false
        override fun engineGetCertificateAlias(cert: Certificate): String? = saved.entries.firstOrNull { it.value.cert == cert }?.key
    }

    private inner class Aes : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 128
        override fun engineInit(random: SecureRandom?) = noSpec()
        override fun engineInit(keysize: Int, random: SecureRandom?) = noSpec()
        override fun engineInit(spec: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = spec.read("getKeystoreAlias") as String
            size = (spec.read("getKeySize") as Int).takeIf { it > 0 } ?: 128
        }
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(size / 8).also { SecureRandom().nextBytes(it) }, "AES")
            saved[alias ?: noSpec()] = Entry(key, null)
            return key
        }
    }

    private inner class Ec : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")
        override fun initialize(keysize: Int, random: SecureRandom?) = noSpec()
        override fun initialize(spec: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = spec.read("getKeystoreAlias") as String
            val size = spec.read("getKeySize") as Int
            curve = spec.read("getAlgorithmParameterSpec") as AlgorithmParameterSpec?
                ?: if (size > 0) ECGenParameterSpec("secp${size}r1") else ECGenParameterSpec("secp256r1")
        }
        override fun generateKeyPair(): KeyPair {
            val jdk = Security.getProviders("KeyPairGenerator.EC").first { it.name != NAME }
            val pair = KeyPairGenerator.getInstance("EC", jdk).apply { initialize(curve) }.generateKeyPair()
            saved[alias ?: noSpec()] = Entry(pair.private, selfSigned(pair))
            return pair
        }
    }
}
