package com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils;

/**
 * Supplies the project-specific text that replaces each KSStringKey placeholder. Subclasses
 * implement one getter per value, and getProjectStringByKey routes a key to its getter.
 * StringUtils calls it through the provider held by KSStringProviderManager.
 */
public abstract class KSStringProvider {

    /**
     * A null stringKey throws from the switch. Each constant maps to one getter, for example
     * TELL_FRIEND_LINK to getTellFriendLinks. A new KSStringKey constant needs both a case here
     * and a getter; without them it falls to the default, and its placeholder is replaced with an
     * empty string.
     */
    public String getProjectStringByKey(KSStringKey stringKey) {
        switch (stringKey) {
            case COMPANY_NAME:
                return getCompanyName();
            case APP_WEBSITE_LINK:
                return getAppWebsiteLink();
            case FEEDBACK_ADDRESS:
                return getFeedbackAddress();
            case KEY_AGE_CERT_LINK:
                return getAgeCertificationLink();
            case KEY_DATA_USAGE_LINK:
                return getDataUsageLink();
            case FAQ_LINK:
                return getFAQLink();
            case SUPPORT_ADDRESS:
                return getSupportAddress();
            case PRODUCT_NAME:
                return getProductName();
            case PRIVACY_LINK:
                return getPrivacyLink();
            case TELL_FRIEND_LINK:
                return getTellFriendLinks();
            case POLICY_LINK:
                return getPolicyLink();
            case DOWNLOADS_LINK:
                return getDownloadsLink();
            case APP_SHARE_LINK:
                return getAppShareLink();
            default:
                return "";
        }
    }

    public abstract String getCompanyName();

    public abstract String getAppWebsiteLink();

    public abstract String getFeedbackAddress();

    public abstract String getAgeCertificationLink();

    public abstract String getDataUsageLink();

    public abstract String getFAQLink();

    public abstract String getSupportAddress();

    public abstract String getProductName();

    public abstract String getPrivacyLink();

    public abstract String getTellFriendLinks();

    public abstract String getPolicyLink();

    public abstract String getDownloadsLink();

    public abstract String getAppShareLink();
}
