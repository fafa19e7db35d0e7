/*
 * Wraps JCA and Bouncy Castle calls that generate key pairs, build and persist password-protected
 * key stores, read a private key and its certificate chain back out, create PKCS#10 certification
 * requests, and rebuild private keys from PKCS#8 bytes. The provider given to the constructor is
 * shared by the key pair generator, key factory, certificate converter and request signer. Key
 * stores are looked up by type alone, without that provider. A typical flow is generateKeyPair,
 * then makePKCS10Request, then createKeyStore and saveKeyStore; later openKeyStore and
 * fetchKeyInfo read the stored entry back.
 */
package uz.yt.cams.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.pkix.DefaultAlgParams;

public class KeyUtils {

    public static final String KEY_SIGN_ALG = "OZDST-1092-2009-1";

    public static final String EC_KEY_SIGN_ALG = "OZDST-1092-2009-2";

    /**
     * Resolved once, when the class is initialized, from DefaultAlgParams; the single-argument
     * createKeyStore and readKeyStore, and openKeyStore, use KEYSTORE_TYPE.
     */
    public static final String DIGEST_ALG = DefaultAlgParams.getDefaultDigestAlg();

    public static final String KEYSTORE_TYPE = DefaultAlgParams.getDefaultKeystoreType();

    public static final char[] KEYSTORE_READ_ONLY_DIGEST_KEY = "00000000".toCharArray();

    private final Provider provider;

    public KeyUtils(Provider provider) {
        this.provider = provider;
    }

    /**
     * The parameter spec is chosen by DefaultAlgParams from the algorithm name. The seed goes
     * straight to the SecureRandom constructor, so whether the same seed repeats the same pair
     * depends on the platform's default SecureRandom.
     */
    public KeyPair generateKeyPair(final byte[] seed, final String keySignAlg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(keySignAlg, this.provider);
        kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec(keySignAlg), new SecureRandom(seed));
        return kpg.generateKeyPair();
    }

    /**
     * Loading from a null stream is what turns a fresh KeyStore into an empty, usable one; without
     * load, adding entries throws KeyStoreException. A null digestKey fails with
     * NullPointerException at toCharArray.
     */
    public KeyStore createKeyStore(final String type, final String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(null, digestKey.toCharArray());
        return ks;
    }

    public KeyStore createKeyStore(final String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        ks.load(null, digestKey.toCharArray());
        return ks;
    }

    /**
     * store writes to os but does not close it; the caller owns the stream.
     */
    public void writeKeyStore(KeyStore keyStore, final OutputStream os, final String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        keyStore.store(os, digestKey.toCharArray());
    }

    public KeyStore readKeyStore(final InputStream is, final String type, final String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(is, digestKey.toCharArray());
        return ks;
    }

    public KeyStore readKeyStore(final InputStream is, final String digestKey) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        ks.load(is, digestKey.toCharArray());
        return ks;
    }

    /**
     * The alias must name a private key entry that has a chain. For any other alias
     * getCertificateChain returns null and chain.length throws NullPointerException. A wrong
     * password makes getKey throw UnrecoverableKeyException.
     */
    public CertificateKeyInfo fetchKeyInfo(final KeyStore keyStore, String alias, String password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, IOException, CertificateEncodingException, CertificateException {
        CertificateKeyInfo keyInfo = new CertificateKeyInfo();
        keyInfo.setPrivateKey((PrivateKey) keyStore.getKey(alias, password.toCharArray()));
        java.security.cert.Certificate[] chain = keyStore.getCertificateChain(alias);
        X509Certificate[] certs = new X509Certificate[chain.length];
        int i = 0;
        for (java.security.cert.Certificate certificate : chain) {
            // Each certificate is re-encoded and converted through the configured provider. The
            // returned array keeps the key store's chain order.
            X509CertificateHolder xch = new X509CertificateHolder(certificate.getEncoded());
            certs[i] = new JcaX509CertificateConverter().setProvider(this.provider).getCertificate(xch);
            i++;
        }
        keyInfo.setCertificateChain(certs);
        keyInfo.setAlias(alias);
        keyInfo.setPassword(password);
        return keyInfo;
    }

    public File saveKeyStore(KeyStore keyStore, final String keyStorePath, final String digestKey) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        var f = new File(keyStorePath);
        // try-with-resources closes the stream even when writing fails. An existing file at the
        // path is overwritten.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            writeKeyStore(keyStore, fos, digestKey);
            fos.flush();
        }
        return f;
    }

    public KeyStore openKeyStore(final String keyStorePath, String digestKey) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // The store is read with the default KEYSTORE_TYPE, and the stream is closed once load
        // returns.
        try (FileInputStream fis = new FileInputStream(keyStorePath)) {
            return readKeyStore(fis, digestKey);
        }
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, Map<ASN1ObjectIdentifier, String> rdn) throws OperatorCreationException {
        X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);

        // RDNs are added in the map's iteration order, which fixes their order in the subject. A
        // LinkedHashMap keeps insertion order; a HashMap gives no set order. An empty map yields
        // an empty subject.
        for (ASN1ObjectIdentifier key : rdn.keySet()) {
            x500NameBld.addRDN(key, rdn.get(key));
        }

        X500Name subject = x500NameBld.build();

        PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());

        // The signature algorithm is looked up from the private key's algorithm name. Signing with
        // that key binds the request to the public key placed in it.
        return requestBuilder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm())).setProvider(this.provider).build(keyPair.getPrivate()));
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String name) throws OperatorCreationException {
        X500Name subject = new X500Name(name);

        PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());

        return requestBuilder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm())).setProvider(this.provider).build(keyPair.getPrivate()));
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String name, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes) throws OperatorCreationException {
        X500Name subject = new X500Name(name);
        PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        // Entries become request attributes, not subject RDNs. Map keys are unique, so each OID is
        // added once.
        for (var oid : attributes.keySet()) {
            requestBuilder.addAttribute(oid, attributes.get(oid));
        }
        return requestBuilder.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm())).setProvider(this.provider).build(keyPair.getPrivate()));
    }

    /**
     * raw must be a PKCS#8 encoding, and keySignAlg must name an algorithm whose key factory in
     * the provider accepts it; otherwise generatePrivate throws InvalidKeySpecException.
     */
    public PrivateKey generatePrivateKey(final byte[] raw, final String keySignAlg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        PKCS8EncodedKeySpec ksprv = new PKCS8EncodedKeySpec(raw);
        KeyFactory kf = KeyFactory.getInstance(keySignAlg, this.provider);
        return kf.generatePrivate(ksprv);
    }

}
