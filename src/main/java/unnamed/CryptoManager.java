/*
 * Keeps a single cipher object and lazily derived key strings behind one shared instance. encrypt
 * and decrypt use the secret key unless a key is passed; the secret key is built from the salt
 * key, and the salt and primary keys both come from the cipher object using fixed strings. Each
 * key is cached in its field after the first successful derivation; a failure prints the stack
 * trace and returns null, and the next call tries again.
 */
package unnamed;

public class CryptoManager {

    static class InstanceHolder {
        public static final CryptoManager instance = new CryptoManager();
    }

    private net.sqlcipher.a cipher = null;

    private String secretKey, primaryKey, saltKey;

    private CryptoManager() {
        cipher = new net.sqlcipher.a();
    }

    public static CryptoManager getInstance() {
        return InstanceHolder.instance;
    }

    public String getSecretKey() {
        // Null both before first use and after a failed derivation, so this branch reruns until it
        // succeeds.
        if (secretKey == null) {
            try {
                String transformed = AppUtil.transformString(getSaltKey());
                secretKey = AppUtil.transformString("pNNYSM7FsBFpyZvlIl0cRPvaecK3S0PfMzkAOH2y" + transformed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return secretKey;
    }

    public String decrypt(String forDecrypt) {
        return decryptWith(forDecrypt, getSecretKey());
    }

    public String decryptWith(String forDecrypt, String aKey) {
        return cipher.b(forDecrypt, aKey);
    }

    public String encrypt(String forEncrypt) {
        return encrypt(forEncrypt, getSecretKey());
    }

    public String encrypt(String forEncrypt, String aKey) {
        return cipher.a(forEncrypt, aKey);
    }

    /**
     * True only for a cipher text of "true" made with aKey; anything that does not decrypt with it,
     * plain "true" included, is false.
     */
    public boolean verify(String cipherText, String aKey) {
        try {
            return "true".equals(cipher.c(cipherText, aKey));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the primary key, derived and cached on first call.
     */
    public String getToken() {
        return getPrimaryKey();
    }

    /**
     * Same fallback as decryptOrDefault, keyed with the secret key.
     */
    public String decryptSafely(String forDecrypt) {
        return decryptOrDefault(forDecrypt, getSecretKey());
    }

    /**
     * Any exception, or a null result, hands forDecrypt back to the caller unchanged.
     */
    public String decryptOrDefault(String forDecrypt, String aKey) {
        try {
            String decrypted = cipher.c(forDecrypt, aKey);

            return decrypted != null ? decrypted : forDecrypt;
        } catch (Exception e) {
            return forDecrypt;
        }
    }

    public String getPrimaryKey() {
        if (primaryKey == null) {
            try {
                primaryKey = cipher.e("yfEdqI7Acp4gilWKcLlpFXm8izVHobgfYLOxkd0s", "pNNYSM7FsBFpyZvlIl0cRPvaecK3S0PfMzkAOH2y");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return primaryKey;
    }

    public String getSaltKey() {
        if (saltKey == null) {
            try {
                saltKey = cipher.i("yfEdqI7Acp4gilWKcLlpFXm8izVHobgfYLOxkd0s", "pNNYSM7FsBFpyZvlIl0cRPvaecK3S0PfMzkAOH2y");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return saltKey;
    }
}
