package unnamed;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Plain message digests of strings, as lower-case hex.
 */
public class CryptoUtils {

    private static final CryptoUtils instance = new CryptoUtils();

    public static CryptoUtils getInstance() {
        return instance;
    }

    /**
     * Returns the hex digest of the UTF-8 bytes of data. Throws NullPointerException for null data.
     */
    public String hash(String data, HashType type) {
        try {
            byte[] digest = MessageDigest.getInstance(type.algorithm).digest(data.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
