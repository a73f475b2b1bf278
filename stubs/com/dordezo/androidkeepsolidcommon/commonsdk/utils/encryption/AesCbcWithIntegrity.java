// AesCbcWithIntegrity: a small replacement for the outside AES helper that KSDefaultCryptoManager
// calls, which no registry serves (not the original library). Only the called members: keys from
// a password and a Base64 salt by PBKDF2, AES-128-CBC with a random IV, and an HMAC-SHA256 over
// IV and cipher text that decryption checks first. Text form: Base64 "iv:mac:ciphertext".
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcWithIntegrity {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";
    private static final int ITERATIONS = 10000;
    private static final int AES_KEY_BYTES = 16;
    private static final int HMAC_KEY_BYTES = 32;

    /**
     * Draws the 16 bytes from a plain SecureRandom, unlike the library, which first applies its
     * PRNG fixes for older Android.
     */
    public static byte[] generateSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    public static String saltString(byte[] salt) {
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    /**
     * One PBKDF2 output, split into the AES key and the HMAC key.
     */
    public static SecretKeys generateKeyFromPassword(String password, String salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP),
                ITERATIONS, (AES_KEY_BYTES + HMAC_KEY_BYTES) * 8);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeys(new SecretKeySpec(bytes, 0, AES_KEY_BYTES, "AES"),
                new SecretKeySpec(bytes, AES_KEY_BYTES, HMAC_KEY_BYTES, HMAC));
    }

    public static CipherTextIvMac encrypt(String plaintext, SecretKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new SecureRandom());
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plaintext.getBytes("UTF-8"));
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, keys));
    }

    /**
     * Throws GeneralSecurityException when the MAC does not match (wrong key or altered text).
     */
    public static String decryptString(CipherTextIvMac civ, SecretKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, keys), civ.mac)) {
            throw new GeneralSecurityException("MAC check failed");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKeys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(keys.integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    public static class SecretKeys {
        private final SecretKeySpec confidentialityKey;
        private final SecretKeySpec integrityKey;

        /**
         * Package-private here, so only this package can build keys directly. The library's
         * constructor is public, and it also has getters for both keys.
         */
        SecretKeys(SecretKeySpec confidentialityKey, SecretKeySpec integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    public static class CipherTextIvMac {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        /**
         * Package-private here, so outside code gets this form only from encrypt or the String
         * constructor. The library's constructor is public, and it exposes getters for the three
         * arrays.
         */
        CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /**
         * Parses toString()'s form; anything else throws IllegalArgumentException.
         */
        public CipherTextIvMac(String base64IvAndCiphertext) {
            String[] parts = base64IvAndCiphertext.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
            }
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }
}
