package uz.yt.cams.common.dto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, the alias it was stored under and its password, as
 * KeyUtils.fetchKeyInfo reads them from a keystore.
 */
public class CertificateKeyInfo {

    private PrivateKey privateKey;

    /**
     * The array is stored and returned as the same object, not copied, so a caller that changes
     * its elements changes this chain too.
     */
    private X509Certificate[] certificateChain;

    private String alias;

    /**
     * Kept as a plain String; null until set.
     */
    private String password;

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(X509Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
