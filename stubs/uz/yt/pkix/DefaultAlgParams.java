package uz.yt.pkix;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Stand-in for the maker's PKIX library, which no registry serves. It gives the defaults for Bouncy
 * Castle's provider, handed to KeyUtils in place of the national OZDST-1092-2009 provider: "EC" and
 * "RSA" keys, SHA-256 and PKCS12 keystores. Only the members that KeyUtils calls are here.
 */
public class DefaultAlgParams {

    public static String getDefaultDigestAlg() {
        return "SHA-256";
    }

    public static String getDefaultKeystoreType() {
        return "PKCS12";
    }

    public static AlgorithmParameterSpec getDefaultKeyParamSpec(String keyAlg) {
        switch (keyAlg) {
            case "EC":
                return new ECGenParameterSpec("secp256r1");
            case "RSA":
                return new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
            default:
                throw new IllegalArgumentException("No key parameters for " + keyAlg);
        }
    }

    public static String getDefaultSignatureAlg(String keyAlg) {
        switch (keyAlg) {
            case "EC":
                return "SHA256withECDSA";
            case "RSA":
                return "SHA256withRSA";
            default:
                throw new IllegalArgumentException("No signature algorithm for " + keyAlg);
        }
    }

}
