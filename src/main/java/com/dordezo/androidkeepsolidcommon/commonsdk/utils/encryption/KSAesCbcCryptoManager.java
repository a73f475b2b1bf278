/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the IV inside
 * the output. encrypt lets the cipher pick the IV and returns the Base64 of the IV followed by the
 * ciphertext; decrypt splits that layout apart again. The one-argument methods use the class's
 * fixed key and turn any failure into an empty string.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KSAesCbcCryptoManager implements EncryptionManager {
    private static final String encryptionKey = "YOUR_16BYTE_KEY_";

    public KSAesCbcCryptoManager() {
    }

    @Override
    public String encrypt(String value) {
        String result = "";
        try {
            result = encrypt(value, encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String decrypt(String value) {
        String result = "";
        try {
            result = decrypt(value, encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * The password's UTF-8 bytes are used as the key unchanged, so their count must be a valid AES
     * key size (16, 24 or 32 bytes) or init throws.
     */
    public String encrypt(String value, String password) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(password.getBytes("UTF-8"), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // Read after init: no IV was supplied, so the cipher generates one, and these parameters
        // expose it.
        AlgorithmParameters params = cipher.getParameters();
        byte[] encryption = cipher.doFinal(value.getBytes("UTF-8"));
        //get IV && combine IV && encrypted
        byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
        // Example: a 5-byte value pads to one 16-byte block, so combined is 16 + 16 = 32 bytes,
        // which is 44 Base64 characters.
        byte[] combined = new byte[iv.length + encryption.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encryption, 0, combined, iv.length, encryption.length);
        //encode with base64
        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    public String decrypt(String encrypted, String password) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Here the key is always 16 bytes: a longer password is cut to its first 16 bytes, and a
        // shorter one is padded with zero bytes.
        byte[] key = new byte[16];
        byte[] passwordBytes = password.getBytes("UTF-8");
        System.arraycopy(passwordBytes, 0, key, 0, passwordBytes.length > key.length ? key.length : passwordBytes.length);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        //decode
        byte[] iv = new byte[16];
        byte[] combined = Base64.decode(encrypted, Base64.NO_WRAP);
        // If the input decodes to fewer than 16 bytes, this size is negative and the allocation
        // throws.
        byte[] encrypt = new byte[combined.length - 16];
        System.arraycopy(combined, 0, iv, 0, 16);
        System.arraycopy(combined, 16, encrypt, 0, combined.length - 16);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        byte[] plain = cipher.doFinal(encrypt);
        return new String(plain, "UTF-8");
    }
}
