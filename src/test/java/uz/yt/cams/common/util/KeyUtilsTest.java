/*
 * Exercises KeyUtils over a Bouncy Castle provider: key-pair generation, keystore creation, saving
 * and reading, key lookup, PKCS#10 request building and PKCS#8 decoding. One EC key pair and a
 * two-certificate chain are built once in setUp and shared by every test, which only read them.
 * The chain is made as the JDK's own certificate objects, so fetchKeyInfo's result can be checked
 * both for equal content and for the provider's certificate class.
 */
package uz.yt.cams.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.interfaces.BCX509Certificate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.cams.common.dto.CertificateKeyInfo;

class KeyUtilsTest {

    /**
     * Filled once by setUp before any test runs; the tests read these but never replace them.
     */
    private static Provider provider;
    private static KeyUtils keyUtils;
    private static KeyPair keyPair;
    private static X509Certificate[] chain;

    @BeforeAll
    static void setUp() throws Exception {
        provider = new BouncyCastleProvider();
        keyUtils = new KeyUtils(provider);
        keyPair = keyUtils.generateKeyPair(new byte[] { 1, 2, 3 }, "EC");
        // Leaf first, then its self-signed issuer, the order a keystore key entry takes its chain
        // in.
        chain = new X509Certificate[] { certificate("CN=leaf", "CN=ca"), certificate("CN=ca", "CN=ca") };
    }

    // Certificates as the JDK's own objects; the CA one is self-signed, and both are signed with keyPair.
    private static X509Certificate certificate(String subject, String issuer) throws Exception {
        Date now = new Date();
        // The serial is the subject's length, so "CN=leaf" gets 7 and "CN=ca" gets 5; validity
        // runs one day, 86 400 000 ms, from now.
        var builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(subject.length()), now,
                new Date(now.getTime() + 86_400_000L), new X500Name(subject), keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
    }

    @Test
    void generatesKeyPairsThroughTheProvider() throws Exception {
        KeyPair generated = keyUtils.generateKeyPair(new byte[] { 4 }, "EC");
        assertEquals("EC", generated.getPublic().getAlgorithm());
        // The private key must be Bouncy Castle's ECPrivateKey interface, which shows generation
        // went through the given provider.
        assertInstanceOf(org.bouncycastle.jce.interfaces.ECPrivateKey.class, generated.getPrivate());
        // Passing KeyUtils.KEY_SIGN_ALG as the key algorithm is expected to fail with
        // NoSuchAlgorithmException rather than give a pair.
        assertThrows(NoSuchAlgorithmException.class, () -> keyUtils.generateKeyPair(new byte[] { 4 }, KeyUtils.KEY_SIGN_ALG));
    }

    @Test
    void savesAndReadsKeyStores(@TempDir Path dir) throws Exception {
        KeyStore keyStore = keyUtils.createKeyStore("digest");
        assertEquals(KeyUtils.KEYSTORE_TYPE, keyStore.getType());
        // A new keystore starts with no entries.
        assertEquals(0, keyStore.size());
        keyStore.setKeyEntry("key", keyPair.getPrivate(), "pass".toCharArray(), chain);
        String path = keyUtils.saveKeyStore(keyStore, dir.resolve("ks.p12").toString(), "digest").getPath();
        assertTrue(keyUtils.openKeyStore(path, "digest").isKeyEntry("key"));
        // A wrong store password makes loading fail with IOException, the way KeyStore.load
        // reports a failed integrity check.
        assertThrows(IOException.class, () -> keyUtils.openKeyStore(path, "wrong"));

        // The two-argument form takes the keystore type before the password.
        KeyStore typed = keyUtils.createKeyStore("JKS", "digest");
        assertEquals("JKS", typed.getType());
        typed.setCertificateEntry("ca", chain[1]);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        keyUtils.writeKeyStore(typed, os, "digest");
        KeyStore read = keyUtils.readKeyStore(new ByteArrayInputStream(os.toByteArray()), "JKS", "digest");
        // Certificate equality compares encoded forms, so this checks the bytes survived the write
        // and the read.
        assertEquals(chain[1], read.getCertificate("ca"));
    }

    @Test
    void fetchesKeyInfoWithTheChainRebuiltByTheProvider() throws Exception {
        KeyStore keyStore = keyUtils.createKeyStore("digest");
        keyStore.setKeyEntry("key", keyPair.getPrivate(), "pass".toCharArray(), chain);
        CertificateKeyInfo info = keyUtils.fetchKeyInfo(keyStore, "key", "pass");
        assertEquals("key", info.getAlias());
        assertEquals("pass", info.getPassword());
        // Keys are compared by their private scalar, so the check holds whatever key class the
        // keystore hands back.
        assertEquals(((ECPrivateKey) keyPair.getPrivate()).getS(), ((ECPrivateKey) info.getPrivateKey()).getS());
        // Equality again compares encodings, so the chain matches even though, as the loop checks,
        // each certificate is now Bouncy Castle's class.
        assertArrayEquals(chain, info.getCertificateChain());
        for (Certificate certificate : info.getCertificateChain()) {
            assertInstanceOf(BCX509Certificate.class, certificate);
        }
        // The key is recovered with the entry password "pass", not the store's "digest"; a wrong
        // one gives UnrecoverableKeyException.
        assertThrows(UnrecoverableKeyException.class, () -> keyUtils.fetchKeyInfo(keyStore, "key", "wrong"));
    }

    @Test
    void makesSignedPKCS10Requests() throws Exception {
        // LinkedHashMap keeps insertion order, which is why the subject below reads CN and then O.
        Map<ASN1ObjectIdentifier, String> rdn = new LinkedHashMap<>();
        rdn.put(BCStyle.CN, "alice");
        rdn.put(BCStyle.O, "Example");
        PKCS10CertificationRequest byRdn = keyUtils.makePKCS10Request(keyPair, rdn);
        assertEquals("CN=alice,O=Example", byRdn.getSubject().toString());

        PKCS10CertificationRequest byName = keyUtils.makePKCS10Request(keyPair, "CN=bob,O=Example");
        assertEquals("CN=bob,O=Example", byName.getSubject().toString());

        DERPrintableString challenge = new DERPrintableString("secret");
        PKCS10CertificationRequest withAttributes = keyUtils.makePKCS10Request(keyPair, "CN=carol",
                Map.of(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, challenge));
        // Takes the first attribute with that OID and its first value, which must equal the
        // challenge passed in.
        assertEquals(challenge, withAttributes.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0].getAttrValues().getObjectAt(0));

        // All three requests are signed with keyPair's private key, so one verifier built from its
        // public key checks them all.
        var verifier = new JcaContentVerifierProviderBuilder().setProvider(provider).build(keyPair.getPublic());
        for (PKCS10CertificationRequest request : new PKCS10CertificationRequest[] { byRdn, byName, withAttributes }) {
            assertTrue(request.isSignatureValid(verifier));
        }
    }

    @Test
    void decodesPKCS8PrivateKeys() throws Exception {
        // getEncoded gives the PKCS#8 form of a private key, so this is a round trip back to an
        // equal key.
        assertEquals(keyPair.getPrivate(), keyUtils.generatePrivateKey(keyPair.getPrivate().getEncoded(), "EC"));
    }

}
