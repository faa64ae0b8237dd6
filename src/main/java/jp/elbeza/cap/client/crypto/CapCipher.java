/*
 * AES encryption of the SDK's stored values and secured request bodies. The key is derived from the
 * key string with SHA-256; each value gets a random IV, and the text form is Base64 of IV followed
 * by the cipher text.
 */
package jp.elbeza.cap.client.crypto;

import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CapCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int BLOCK = 16;

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static String encrypt(String key, String plain) throws GeneralSecurityException {
        byte[] iv = new byte[BLOCK];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[BLOCK + sealed.length];
        System.arraycopy(iv, 0, out, 0, BLOCK);
        System.arraycopy(sealed, 0, out, BLOCK, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Gives the plain text and true; a value that is not in encrypt's form comes back as it is,
     * with false. A value in that form that does not decrypt with this key throws.
     */
    public static Pair<String, Boolean> decrypt(String key, String value) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException notBase64) {
            return new Pair<>(value, false);
        }
        if (data.length < 2 * BLOCK || data.length % BLOCK != 0) {
            return new Pair<>(value, false);
        }
        byte[] iv = new byte[BLOCK];
        System.arraycopy(data, 0, iv, 0, BLOCK);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, BLOCK, data.length - BLOCK);
        return new Pair<>(new String(plain, StandardCharsets.UTF_8), true);
    }
}
