package com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption;

/**
 * Encrypts and decrypts stored strings.
 */
public interface EncryptionManager {
    String encrypt(String value);

    String decrypt(String value);
}
