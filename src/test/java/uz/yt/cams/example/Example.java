package uz.yt.cams.example;

import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.text.ParseException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.common.validator.StateTextValidator;

/**
 * Makes an EC key pair, prints a PKCS#10 request for the X.500 name in args[0] in PEM, then
 * validates the state text in args[1] and prints it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        KeyUtils keyUtils = new KeyUtils(new BouncyCastleProvider());
        // The seed comes from 32 fresh SecureRandom bytes, so each run gives a new key pair.
        KeyPair keyPair = keyUtils.generateKeyPair(new SecureRandom().generateSeed(32), "EC");

        JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(System.out));
        // args needs two elements; fewer throws ArrayIndexOutOfBoundsException.
        pem.writeObject(keyUtils.makePKCS10Request(keyPair, args[0]));
        // The PEM writer buffers; without flush nothing may reach System.out, and it is not closed
        // so System.out stays open.
        pem.flush();

        StateTextValidator validator = new StateTextValidator();
        try {
            validator.validate(args[1]);
            System.out.print(validator);
        } catch (ParseException pe) {
            // A bad state text is printed, not rethrown.
            System.out.println(pe.getMessage());
        }
    }

}
