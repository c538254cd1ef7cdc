package net.sqlcipher;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's string cipher. The SHA-256 of the key string gives a 128-bit AES key (first half) and
 * an HMAC-SHA256 key (second half). A cipher text is Base64 of: a random 16-byte IV, the
 * AES/CBC/PKCS5Padding encryption of the UTF-8 text, and the HMAC of both, so a wrong key or a
 * text that was never encrypted is always detected.
 */
public class a {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    private final SecureRandom random = new SecureRandom();

    /**
     * Encrypts text with key.
     */
    public String a(String text, String key) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, 0, 16, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length + MAC_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            byte[] tag = mac(keyBytes, out, IV_LENGTH + encrypted.length);
            System.arraycopy(tag, 0, out, IV_LENGTH + encrypted.length, MAC_LENGTH);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts text with key, or returns text unchanged when it cannot be decrypted with key.
     */
    public String b(String text, String key) {
        try {
            return c(text, key);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /**
     * Decrypts text with key. Throws IllegalArgumentException when text is not a cipher text made
     * with key.
     */
    public String c(String text, String key) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            int end = in.length - MAC_LENGTH;
            if (end <= IV_LENGTH
                    || !MessageDigest.isEqual(mac(keyBytes, in, end), Arrays.copyOfRange(in, end, in.length))) {
                throw new IllegalArgumentException("not encrypted with this key");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, 16, "AES"),
                    new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, end - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Derives a key string from two strings; the same inputs give the same key on every run.
     */
    public String e(String first, String second) {
        return derive(second, first);
    }

    /**
     * Derives a second key string from the same two strings, different from e's.
     */
    public String i(String first, String second) {
        return derive(first, second);
    }

    private String derive(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] mac(byte[] keyBytes, byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keyBytes, 16, 16, "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
