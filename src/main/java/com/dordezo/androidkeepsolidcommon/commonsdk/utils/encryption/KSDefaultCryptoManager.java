/*
 * Encrypts and decrypts strings through AesCbcWithIntegrity, deriving keys from a password and a
 * salt kept in preferences under "SDK_SALT". The constructor loads that salt, or generates and
 * saves one. The two-argument methods repeat the same check in case the field is empty. The
 * one-argument methods pass the salt as both the password and the salt. Failures are printed and
 * yield an empty string.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption;

import android.text.TextUtils;
import android.util.Log;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class KSDefaultCryptoManager implements EncryptionManager {
    private static final String LOG_TAG = KSDefaultCryptoManager.class.getSimpleName();
    /**
     * Shared by every call. Once it is saved to preferences, later instances read it back, so both
     * inputs to key derivation in the one-argument methods stay the same across runs.
     */
    private String salt = null;

    public KSDefaultCryptoManager() throws GeneralSecurityException {
        KSPreferencesManager ksPreferencesManager = KSPreferencesManager.getInstance();

        salt = ksPreferencesManager.getPreference("SDK_SALT");
        if (TextUtils.isEmpty(salt)) {
            salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
            ksPreferencesManager.savePreference("SDK_SALT", salt);
        }
    }

    @Override
    public String encrypt(String value) {
        return encrypt(salt, value);
    }

    @Override
    public String decrypt(String value) {
        return decrypt(salt, value);
    }

    /**
     * key is the password. Keys are derived again on each call, and the result is the text form of
     * the cipher text, IV and MAC object.
     */
    public String encrypt(String key, String value) {
        String encrypted_data = "";
        try {
            KSPreferencesManager ksPreferencesManager = KSPreferencesManager.getInstance();
            if (TextUtils.isEmpty(salt)) {
                salt = ksPreferencesManager.getPreference("SDK_SALT");
                if (TextUtils.isEmpty(salt)) {
                    salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
                    ksPreferencesManager.savePreference("SDK_SALT", salt);
                }
            }

            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(key, salt);
            AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = AesCbcWithIntegrity.encrypt(value, keys);
            encrypted_data = cipherTextIvMac.toString();

            Log.v(LOG_TAG, "-------encrypt------------");
            Log.v(LOG_TAG, "salt = " + salt);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encrypted_data;
    }

    public String decrypt(String key, String value) {
        String decrypted_data = "";
        try {
            KSPreferencesManager ksPreferencesManager = KSPreferencesManager.getInstance();
            if (TextUtils.isEmpty(salt)) {
                salt = ksPreferencesManager.getPreference("SDK_SALT");
                if (TextUtils.isEmpty(salt)) {
                    salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
                    ksPreferencesManager.savePreference("SDK_SALT", salt);
                }
            }

            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(key, salt);
            // value must be in the text form that encrypt produces. Besides security and encoding
            // errors, IllegalArgumentException is also caught here, so it too ends in an empty
            // string.
            decrypted_data = AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(value), keys);

            Log.v(LOG_TAG, "-------decrypt------------");
            Log.v(LOG_TAG, "salt = " + salt);
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return decrypted_data;
    }
}
