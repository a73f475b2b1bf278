/*
 * Checks the account status's time-left text. timeLeft answers login with a session and
 * accountstatus with the given timelast seconds, then signs in without a session and reads
 * getTimeLeftString. The cases cover days with hours, minutes only, unlimited, expired, unknown,
 * and the suffix order under a Simplified Chinese locale.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk;

import static org.junit.Assert.assertEquals;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The account status's time-left text, built from "timelast" seconds.
 */
public class KSDefaultAccountManagerTest extends SdkTestBase {

    private String timeLeft(long seconds) throws Exception {
        reply("login", 200, "{\"response\":200,\"session\":\"s-1\"}");
        reply("accountstatus", 200, "{\"response\":200,\"account\":{\"timelast\":" + seconds + "}}");
        sendSessionless("login");
        return call(() -> VPNUFacade.getInstance().getAccountManager().getStatus()).getTimeLeftString();
    }

    @Test
    public void daysShowTheirHourPartAndTheSuffix() throws Exception {
        // 3 days, 5 hours and 59 seconds: the leftover 59 seconds are dropped, and no minutes are
        // shown next to days.
        assertEquals("3 days 5 hours left", timeLeft(3 * 86400 + 5 * 3600 + 59));
    }

    @Test
    public void underAnHourShowsOnlyMinutes() throws Exception {
        assertEquals("7 minutes left", timeLeft(7 * 60 + 30));
    }

    @Test
    public void overFiftyYearsIsUnlimitedWithoutSuffix() throws Exception {
        // 60 years of 366 days each is far past fifty years, so the text is Unlimited with no
        // "left" suffix.
        assertEquals("Unlimited", timeLeft(60L * 366 * 86400));
    }

    @Test
    public void noTimeLeftIsSuspended() throws Exception {
        assertEquals("Expired", timeLeft(0));
    }

    @Test
    public void minusOneIsUnknown() throws Exception {
        assertEquals("Unknown", timeLeft(-1));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChinesePutsTheSuffixFirst() throws Exception {
        // Under the zh-rCN qualifier the expected text has the same words, but with the suffix
        // placed first.
        assertEquals("left 3 days 5 hours", timeLeft(3 * 86400 + 5 * 3600));
    }
}
