package crypto;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * The activation server's public RSA key is hidden key material that this build lacks. This stands
 * in for it: the public half of a throwaway pair made once per run, whose private half is kept
 * nowhere, so nothing sealed with it can be read and no device code can ever verify.
 */
public class KeyProvider {
    private static PublicKey publicKey = null;

    public static synchronized PublicKey getPublicKey() {
        if (publicKey == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                publicKey = generator.generateKeyPair().getPublic();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return publicKey;
    }
}
