/*
 * Computes a keyed SHA-1 HMAC and renders it as hex text, turning any failure to set up the MAC
 * into an unchecked exception.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.jni;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VPNUUtils {

    /**
     * Lowercase hex HMAC-SHA1 of the data's UTF-8 bytes, keyed with the key's UTF-8 bytes.
     */
    public static String getHMACSHA1String(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder result = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros and formats a negative byte as unsigned. Each of the 20
                // digest bytes becomes two characters, 40 in all; byte 10 gives "0a" and byte -1
                // gives "ff".
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
