// Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" that keeps keys in memory by alias, with an EC generator taking KeyGenParameterSpec.
// Like a device without StrongBox, it refuses a StrongBox request. Each key gets a self-signed
// one-certificate chain that carries the attestation challenge, when one is given.
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

private val keys = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()

/** The key attestation extension of Android's certificates. */
private val ATTESTATION = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
    put("KeyPairGenerator.EC", SpecKeyPairGenerator::class.java.name)
  }

  companion object {
    /** Installs the provider once per JVM, as the device has it. */
    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}

class MemoryKeyStore : KeyStoreSpi() {
  override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
  override fun engineDeleteEntry(alias: String) {
    keys.remove(alias)
  }
  override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.privateKey
  override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys[alias]?.certificateChain

  /**
   * getCertificate throws here, whereas the Keystore returns the first certificate of the chain.
   */
  override fun engineGetCertificate(alias: String): Certificate = unsupported()
  override fun engineGetCreationDate(alias: String): Date = unsupported()
  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
  override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
  override fun engineAliases() = unsupported()
  override fun engineSize() = unsupported()
  override fun engineIsKeyEntry(alias: String) = unsupported()
  override fun engineIsCertificateEntry(alias: String) = unsupported()
  override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
  override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
}

class SpecKeyPairGenerator : KeyPairGeneratorSpi() {
  private lateinit var spec: KeyGenParameterSpec

  override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

  override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
    // The spec's purposes, digests and user-authentication settings are ignored, so a key that the
    // Keystore would refuse to sign with still signs here.
    spec = params as KeyGenParameterSpec
  }

  override fun generateKeyPair(): KeyPair {
    if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(spec.algorithmParameterSpec)
    val pair = generator.generateKeyPair()
    // Subject, serial number and validity come from the alias and the current time, whereas the
    // Keystore takes them from the spec's certificate settings.
    val subject = X500Name("CN=${spec.keystoreAlias}")
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(
      subject, BigInteger.valueOf(now), Date(now), Date(now + 365L * 24 * 3600 * 1000), subject, pair.public
    )
    spec.attestationChallenge?.let { builder.addExtension(ATTESTATION, false, DEROctetString(it)) }
    val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
    keys[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(JcaX509CertificateConverter().getCertificate(holder)))
    return pair
  }
}

private fun unsupported(): Nothing = throw UnsupportedOperationException("Not part of the stand-in")
