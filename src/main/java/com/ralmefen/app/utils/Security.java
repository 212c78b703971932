/*
 * Provides an MD5 hex digest for passwords and reversible AES text encryption for stored values.
 * encryptClearText and decryptData share one layout, and both go through secret, which turns a
 * char[] key into a 128-bit AES key. Text must be decrypted with the same key characters it was
 * encrypted with.
 */
package com.ralmefen.app.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password hash sent to the server, and the cipher of the contact columns kept in the local
 * database (AES/CBC under a SHA-256 of the key, IV first, Base64 text).
 */
public final class Security {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private static final int IV_SIZE = 16;

    private Security() {
    }

    /**
     * MD5 of the UTF-8 bytes of plain, as 32 lowercase hex digits.
     */
    public static String a2md5(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
            // Signum 1 keeps the number positive, and %032x puts back leading zeros that
            // BigInteger drops. A digest starting with byte 0x0a would otherwise print only 31
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptClearText(char[] key, String clear) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        // A fresh random IV on each call makes equal plaintexts encrypt to different texts, so
        // ciphertexts cannot be compared to test for equal values.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, secret(key), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(clear.getBytes("UTF-8"));

        // copyOf returns the IV padded with zeros to the full length, and arraycopy then fills
        // positions 16 onward with the ciphertext.
        byte[] out = Arrays.copyOf(iv, IV_SIZE + data.length);
        System.arraycopy(data, 0, out, IV_SIZE, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decryptData(char[] key, String data) throws Exception {
        byte[] in = Base64.decode(data, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance(CIPHER);
        // The first 16 decoded bytes are the IV and the rest is ciphertext. Input shorter than 16
        // bytes makes IvParameterSpec throw.
        cipher.init(Cipher.DECRYPT_MODE, secret(key), new IvParameterSpec(in, 0, IV_SIZE));
        return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), "UTF-8");
    }

    private static SecretKeySpec secret(char[] key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(new String(key).getBytes("UTF-8"));
        // Only the first 16 of the 32 hash bytes are used, which gives an AES-128 key.
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
