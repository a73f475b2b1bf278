/*
 * Encrypts and decrypts strings with AES-128 in CBC mode, using a key derived by PBKDF2-HMAC-SHA1
 * from a fixed password and a Base64 salt. The public encrypt and decrypt store the salt in a
 * static field, decode it and derive the key, then call private overloads that build or take apart
 * a Base64 blob of a 16-byte IV followed by ciphertext. Decrypt needs the same salt that encrypt
 * used. Any exception is printed and yields an empty string.
 */
package com.dordezo.vpnwhitelabel.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KSAesCbcCryptoManager {

    private static final String DEF_PASSWORD = "PLACEHOLDER_PASSWORD";

    private static final String CIPHER = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA128";
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";
    private static final String PBE_ALGORITHM = "PBKDF2WithHmacSHA1";

    private static final AtomicBoolean PRNG_FIXED = new AtomicBoolean(false);

    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    private static final int AES_KEY_LENGTH_BITS = 128;
    private static final int IV_LENGTH_BYTES = 16;
    private static final int PBE_SALT_LENGTH_BITS = AES_KEY_LENGTH_BITS;
    private static final int PBE_ITERATION_COUNT = 10000;
    private static final int HMAC_KEY_LENGTH_BITS = 128;

    /**
     * Each public encrypt or decrypt call overwrites this with the salt it uses, or in encrypt
     * with a newly generated one.
     */
    private static String salt = "";

    public static String encrypt(String text, String salt) {
        String res = "";
        try {

            KSAesCbcCryptoManager.salt = salt;
            // A null or empty salt is replaced by a freshly generated Base64 salt before it is
            // decoded.
            if(KSAesCbcCryptoManager.salt == null || KSAesCbcCryptoManager.salt.equals("")) {
                KSAesCbcCryptoManager.salt = KSAesCbcCryptoManager.saltString(KSAesCbcCryptoManager.generateSalt());
            }
            byte[] salt_byte = Base64.decode(KSAesCbcCryptoManager.salt, Base64.NO_WRAP);

            SecretKey key = KSAesCbcCryptoManager.generateKeyFromPassword(DEF_PASSWORD, salt_byte);

            //init cipher
            res = KSAesCbcCryptoManager.encrypt(text, key);
        } catch (Exception e) {

            // Any failure, such as a salt that is not valid Base64, leaves res as the empty
            // string.
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns a Base64 salt to pass to later encrypt and decrypt calls, or null if the SHA1PRNG
     * algorithm is unavailable.
     */
    public static String createSalt() {
        String res = null;
        try {
            res = KSAesCbcCryptoManager.saltString(generateSalt());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static String decrypt(String text, String salt) {
        String res = "";

        KSAesCbcCryptoManager.salt = salt;

        try {
            // Unlike encrypt, no salt is generated here, since a new salt could not reproduce the
            // encrypting key; a null or empty salt returns "" at once.
            if (KSAesCbcCryptoManager.salt != null && !KSAesCbcCryptoManager.salt.equals("")) {
                byte[] salt_byte = Base64.decode(KSAesCbcCryptoManager.salt, Base64.NO_WRAP);

                SecretKey key = KSAesCbcCryptoManager.generateKeyFromPassword(DEF_PASSWORD, salt_byte);

                //init cipher
                res = KSAesCbcCryptoManager.decrypt(text, key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Initialising without an IV lets the provider pick a random one, which is read back from
     * getParameters. For example, 5 UTF-8 bytes pad to one 16-byte block, and with the IV that
     * makes 32 bytes, or 44 Base64 characters.
     */
    private static String encrypt(String plainText, SecretKey key)
            throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        AlgorithmParameters params = cipher.getParameters();
        byte[] bytes = cipher.doFinal(plainText.getBytes("UTF-8"));
        byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
        //prepend IV bytes to the result
        byte[] cipherIv = new byte[IV_LENGTH_BYTES + bytes.length];
        System.arraycopy(iv, 0, cipherIv, 0, IV_LENGTH_BYTES);
        System.arraycopy(bytes, 0, cipherIv, IV_LENGTH_BYTES, bytes.length);
        return Base64.encodeToString(cipherIv, BASE64_FLAGS);
    }

    private static String decrypt(String text, SecretKey key)
            throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        byte[] iv = new byte[IV_LENGTH_BYTES];
        byte[] data = Base64.decode(text, BASE64_FLAGS);

        // Fewer than 16 decoded bytes make this negative, so the allocation throws and the public
        // decrypt returns "".
        int cipherIvLength = data.length - IV_LENGTH_BYTES;
        byte[] cipherIv = new byte[cipherIvLength];

        //iv bytes are prepended to the data
        System.arraycopy(data, 0, iv, 0, IV_LENGTH_BYTES);
        System.arraycopy(data, IV_LENGTH_BYTES, cipherIv, 0, cipherIvLength);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // doFinal removes the PKCS5 padding; a wrong key or salt usually fails the padding check
        // here and throws.
        byte[] bytes = cipher.doFinal(cipherIv);

        String plainText = new String(bytes, "UTF-8");
        return plainText;
    }

    // derives 256 bits and keeps the first 128 as the AES key
    private static SecretKey generateKeyFromPassword(String password, byte[] salt)
            throws GeneralSecurityException {
        // The password, salt and iteration count fix the output, so the same salt always rebuilds
        // the same key.
        PBEKeySpec pbeSpec = new PBEKeySpec(password.toCharArray(), salt, PBE_ITERATION_COUNT,
                AES_KEY_LENGTH_BITS * 2);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
        SecretKey secretKey = keyFactory.generateSecret(pbeSpec);
        byte[] keyBytes = Arrays.copyOfRange(secretKey.getEncoded(), 0, AES_KEY_LENGTH_BITS / 8);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        return key;
    }

    public static String saltString(byte[] salt) {
        return Base64.encodeToString(salt, BASE64_FLAGS);
    }

    public static byte[] generateSalt() throws GeneralSecurityException {
        // randomBytes takes a byte count, so 128 here gives a 128-byte salt, which saltString
        // encodes as 172 Base64 characters.
        return randomBytes(PBE_SALT_LENGTH_BITS);
    }

    private static byte[] randomBytes(int length) throws GeneralSecurityException {
        // A new instance is made on each call, and because no seed is supplied it seeds itself
        // before producing bytes.
        SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

}
