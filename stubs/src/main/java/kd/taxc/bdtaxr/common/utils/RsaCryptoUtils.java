// Replacement for the sibling module kd.taxc.bdtaxr: RSA encryption with a public key, through the JDK.
package kd.taxc.bdtaxr.common.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public final class RsaCryptoUtils {
    private static final String CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /** Bytes OAEP with SHA-256 takes from a block: two hashes and two more bytes. */
    private static final int OAEP_OVERHEAD = 2 * 32 + 2;

    private RsaCryptoUtils() {
    }

    /** The RSA public key given as Base64 of its X.509 (SubjectPublicKeyInfo) encoding. */
    public static PublicKey stringToPublicKey(String base64Key) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not an RSA public key", e);
        }
    }

    /** The UTF-8 text encrypted with RSA-OAEP (SHA-256), block by block as long as it needs, as Base64. */
    public static String encryptStringSecure(String plain, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = plain.getBytes(StandardCharsets.UTF_8);
            int block = ((RSAPublicKey) key).getModulus().bitLength() / 8 - OAEP_OVERHEAD;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                byte[] encrypted = cipher.doFinal(data, i, Math.min(block, data.length - i));
                out.write(encrypted, 0, encrypted.length);
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }
}
