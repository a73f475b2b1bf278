/*
 * Before each test it initializes the preferences singleton with the Robolectric application. It
 * then checks that a multi-process value reads back as saved, and that the default crypto manager
 * decrypts what it encrypted.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption.KSDefaultCryptoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stored values read back as they were saved: the per-key files of the MultiProcess methods and
 * the crypto manager that may encrypt stored values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KSPreferencesManagerTest {
    private final KSPreferencesManager preferences = KSPreferencesManager.getInstance();

    @Before
    public void init() {
        preferences.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void multiProcessValueReadsBackAsSaved() {
        // A value containing a colon must come back unchanged.
        preferences.savePreferenceMultiProcess("KEY", "a:b");

        assertEquals("a:b", preferences.getPreferenceMultiProcess("KEY"));
    }

    @Test
    public void cryptoManagerDecryptsWhatItEncrypted() throws Exception {
        KSDefaultCryptoManager crypto = new KSDefaultCryptoManager();

        // Only the round trip is checked, not the form of the encrypted text.
        assertEquals("value", crypto.decrypt(crypto.encrypt("value")));
    }
}
