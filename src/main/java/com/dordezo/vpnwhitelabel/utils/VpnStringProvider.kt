/*
 * Supplies fixed branding values to the KSStringProvider base. It returns a support address, a
 * product name, a company name and pages for policy, privacy, age certification and data usage.
 * The downloads, share, feedback, tell-a-friend, FAQ and website hooks return null, which their
 * nullable return types permit.
 */
package com.dordezo.vpnwhitelabel.utils

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils.KSStringProvider

class VpnStringProvider : KSStringProvider() {
    override fun getSupportAddress(): String {
        return "support@sample-service.example"
    }

    override fun getDownloadsLink(): String? {
        return null
    }

    override fun getAgeCertificationLink(): String {
        return "https://www.sample-service.example/age.php"
    }

    override fun getAppShareLink(): String? {
        return null
    }

    /**
     * The return type is nullable, but this override always returns a name.
     */
    override fun getProductName(): String? {
        return "SampleApp"
    }

    override fun getPolicyLink(): String {
        return "https://www.sample-service.example/terms.php"
    }

    override fun getFeedbackAddress(): String? {
        return null
    }

    override fun getPrivacyLink(): String {
        return "https://sample-service.example/privacy.php"
    }

    override fun getTellFriendLinks(): String? {
        return null
    }

    override fun getCompanyName(): String {
        return "Sample Company"
    }

    override fun getFAQLink(): String? {
        return null
    }

    override fun getAppWebsiteLink(): String? {
        return null
    }

    override fun getDataUsageLink(): String {
        return "https://www.sample-service.example/data-usage.php"
    }
}
