/*
 * Each override returns the empty string, never null, so code that formats or shows these company,
 * contact and link values gets blank text instead of a NullPointerException.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils;

/**
 * Used until the app sets its own provider: every key is replaced by an empty string.
 */
public class KSDefaultStringProvider extends KSStringProvider {

    @Override
    public String getCompanyName() {
        return "";
    }

    @Override
    public String getAppWebsiteLink() {
        return "";
    }

    @Override
    public String getFeedbackAddress() {
        return "";
    }

    @Override
    public String getAgeCertificationLink() {
        return "";
    }

    @Override
    public String getDataUsageLink() {
        return "";
    }

    @Override
    public String getFAQLink() {
        return "";
    }

    @Override
    public String getSupportAddress() {
        return "";
    }

    @Override
    public String getProductName() {
        return "";
    }

    @Override
    public String getPrivacyLink() {
        return "";
    }

    /**
     * Returns a single String despite the plural name, so callers get one empty value here, not an
     * empty collection.
     */
    @Override
    public String getTellFriendLinks() {
        return "";
    }

    @Override
    public String getPolicyLink() {
        return "";
    }

    @Override
    public String getDownloadsLink() {
        return "";
    }

    @Override
    public String getAppShareLink() {
        return "";
    }
}
