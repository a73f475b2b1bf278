package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenVpnServiceConfiguration {

    /**
     * Key names for the JSON form. getJSONObject writes them and the JSONObject constructor reads
     * them, so renaming one stops objects saved under the old name from being read.
     */
    private static final String OPEN_VPN_CONFIGURATION_FILE_PATH = "OPEN_VPN_CONFIGURATION_FILE_PATH";
    private static final String OPEN_VPN_EXECUTABLE_PATH = "OPEN_VPN_EXECUTABLE_PATH";
    private static final String OPEN_VPN_LIBRARY_DIR_PATH = "OPEN_VPN_LIBRARY_DIR_PATH";
    private static final String OPEN_VPN_MANAGEMENT_SOCKET_PATH = "OPEN_VPN_MANAGEMENT_SOCKET_PATH";
    private static final String HOST_NAME = "HOST_NAME";
    private static final String REGION_NAME = "REGION_NAME";
    private static final String REGION_DESCRIPTION = "REGION_DESCRIPTION";
    private static final String ENABLED = "ENABLED";
    private static final String OBFUSCATE = "OBFUSCATE";
    private static final String PROXY_AUTH_LOGIN = "PROXY_AUTH_LOGIN";
    private static final String PROXY_AUTH_PASSWORD = "PROXY_AUTH_PASSWORD";
    private static final String PROTO_CONFIG_STR = "PROTO_CONFIG_STR";
    private static final String CONFIG_SOURCE = "CONFIG_SOURCE";
    private static final String PROTO_CONFIG_USEWISE2 = "PROTO_CONFIG_USEWISE2";

    private String openVpnConfigurationFilePath;
    private String openVpnExecutablePath;
    private String openVpnLibraryDirPath;
    private String openVpnManagementSocketPath;
    private String hostName;
    private String regionName;
    private String regionDescription;
    private boolean enabled;
    private boolean obfuscated;
    private String proxyLogin;
    private String proxyPassword;
    private String protoConfigStr;
    /**
     * Kept as a nested JSON object, not a string, and may be null.
     */
    private JSONObject configSource;
    private boolean useWise2;

    public OpenVpnServiceConfiguration(String openVpnConfigurationFilePath,
                                       String openVpnExecutablePath,
                                       String openVpnLibraryDirPath,
                                       String openVpnManagementSocketPath,
                                       String hostName,
                                       String regionName,
                                       String regionDescription,
                                       String protoConfigStr,
                                       boolean useWise2,
                                       JSONObject configSource) {
        this.openVpnConfigurationFilePath = openVpnConfigurationFilePath;
        this.openVpnExecutablePath = openVpnExecutablePath;
        this.openVpnLibraryDirPath = openVpnLibraryDirPath;
        this.openVpnManagementSocketPath = openVpnManagementSocketPath;
        this.hostName = hostName;
        this.regionName = regionName;
        this.regionDescription = regionDescription;
        this.enabled = false;
        this.obfuscated = false;
        this.proxyLogin = null;
        this.proxyPassword = null;
        this.protoConfigStr = protoConfigStr;
        this.configSource = configSource;
        this.useWise2 = useWise2;
    }

    @SuppressWarnings("ConstantConditions")
    public OpenVpnServiceConfiguration(JSONObject jsonObject) throws JSONException {
        openVpnConfigurationFilePath = jsonObject.getString(OPEN_VPN_CONFIGURATION_FILE_PATH);
        openVpnExecutablePath = jsonObject.getString(OPEN_VPN_EXECUTABLE_PATH);
        openVpnLibraryDirPath = jsonObject.getString(OPEN_VPN_LIBRARY_DIR_PATH);
        openVpnManagementSocketPath = jsonObject.getString(OPEN_VPN_MANAGEMENT_SOCKET_PATH);
        hostName = jsonObject.getString(HOST_NAME);
        regionName = jsonObject.getString(REGION_NAME);
        regionDescription = jsonObject.getString(REGION_DESCRIPTION);
        enabled = jsonObject.getBoolean(ENABLED);
        obfuscated = jsonObject.getBoolean(OBFUSCATE);
        // For example, an object saved with proxyLogin null has no PROXY_AUTH_LOGIN key, because
        // getJSONObject skips it. has() is then false here, so the field reads back as null.
        proxyLogin = jsonObject.has(PROXY_AUTH_LOGIN) ? jsonObject.getString(PROXY_AUTH_LOGIN) : null;
        proxyPassword = jsonObject.has(PROXY_AUTH_PASSWORD) ? jsonObject.getString(PROXY_AUTH_PASSWORD) : null;
        protoConfigStr = jsonObject.has(PROTO_CONFIG_STR) ? jsonObject.getString(PROTO_CONFIG_STR) : null;
        // getJSONObject throws JSONException if the value stored under this key is not a JSON
        // object.
        configSource = jsonObject.has(CONFIG_SOURCE) ? jsonObject.getJSONObject(CONFIG_SOURCE) : null;
        useWise2 = jsonObject.optBoolean(PROTO_CONFIG_USEWISE2, false);
    }

    /**
     * Writes every field under its key constant. For protoConfigStr and configSource a null value
     * is passed to put, which in Android's org.json removes the key. The reading constructor then
     * sees has() as false and restores null.
     */
    @SuppressWarnings("ConstantConditions")
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(OPEN_VPN_CONFIGURATION_FILE_PATH, openVpnConfigurationFilePath);
        jsonObject.put(OPEN_VPN_EXECUTABLE_PATH, openVpnExecutablePath);
        jsonObject.put(OPEN_VPN_LIBRARY_DIR_PATH, openVpnLibraryDirPath);
        jsonObject.put(OPEN_VPN_MANAGEMENT_SOCKET_PATH, openVpnManagementSocketPath);
        jsonObject.put(HOST_NAME, hostName);
        jsonObject.put(REGION_NAME, regionName);
        jsonObject.put(REGION_DESCRIPTION, regionDescription);
        jsonObject.put(ENABLED, enabled);
        jsonObject.put(OBFUSCATE, obfuscated);
        jsonObject.put(PROTO_CONFIG_STR, protoConfigStr);
        jsonObject.put(CONFIG_SOURCE, configSource);
        jsonObject.put(PROTO_CONFIG_USEWISE2, useWise2);

        // The login is stored only when non-empty, so an empty string is saved as no key and reads
        // back as null.
        if (!TextUtils.isEmpty(proxyLogin)) {
            jsonObject.put(PROXY_AUTH_LOGIN, proxyLogin);
        }

        if (!TextUtils.isEmpty(proxyLogin)) {
            jsonObject.put(PROXY_AUTH_PASSWORD, proxyPassword);
        }
        return jsonObject;
    }

    /**
     * Lists the fields one per line for logging, including both proxy credentials; configSource is
     * not printed.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Configuration: \n")
                .append(" openVpnConfigurationFilePath: ").append(openVpnConfigurationFilePath).append("\n")
                .append(" openVpnExecutablePath: ").append(openVpnExecutablePath).append("\n")
                .append(" openVpnLibraryDirPath: ").append(openVpnLibraryDirPath).append("\n")
                .append(" openVpnManagementSocketPath: ").append(openVpnManagementSocketPath).append("\n")
                .append(" hostName: ").append(hostName).append("\n")
                .append(" regionName: ").append(regionName).append("\n")
                .append(" regionDescription: ").append(regionDescription).append("\n")
                .append(" enabled: ").append(enabled).append("\n")
                .append(" obfuscated: ").append(obfuscated).append("\n")
                .append(" proxyLogin: ").append(proxyLogin).append("\n")
                .append(" proxyPassword: ").append(proxyPassword).append("\n")
                .append(" use wise v2: ").append(useWise2).append("\n")
                .append(" protoConfigStr: ").append(protoConfigStr);
        return sb.toString();
    }

    public String getOpenVpnConfigurationFilePath() {
        return openVpnConfigurationFilePath;
    }

    public String getOpenVpnExecutablePath() {
        return openVpnExecutablePath;
    }

    public String getOpenVpnLibraryDirPath() {
        return openVpnLibraryDirPath;
    }

    public String getOpenVpnManagementSocketPath() {
        return openVpnManagementSocketPath;
    }

    public String getHostName() {
        return hostName;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getRegionDescription() {
        return regionDescription;
    }

    public void setOpenVpnConfigurationFilePath(String openVpnConfigurationFilePath) {
        this.openVpnConfigurationFilePath = openVpnConfigurationFilePath;
    }

    public void setOpenVpnExecutablePath(String openVpnExecutablePath) {
        this.openVpnExecutablePath = openVpnExecutablePath;
    }

    public void setOpenVpnLibraryDirPath(String openVpnLibraryDirPath) {
        this.openVpnLibraryDirPath = openVpnLibraryDirPath;
    }

    public void setOpenVpnManagementSocketPath(String openVpnManagementSocketPath) {
        this.openVpnManagementSocketPath = openVpnManagementSocketPath;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setRegionDescription(String regionDescription) {
        this.regionDescription = regionDescription;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setObfuscated(boolean obfuscated) {
        this.obfuscated = obfuscated;
    }

    public boolean isObfuscated() {
        return obfuscated;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public JSONObject getConfigSource() {
        return configSource;
    }

    public void setProxyLogin(String proxyLogin) {
        this.proxyLogin = proxyLogin;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProtoConfigStr() {
        return protoConfigStr;
    }

    public void setProtoConfigStr(String protoConfigStr) {
        this.protoConfigStr = protoConfigStr;
    }

    /**
     * Stored under PROTO_CONFIG_USEWISE2; objects saved without that key read back as false.
     */
    public boolean isUseWise2() {
        return useWise2;
    }

    public void setUseWise2(boolean useWise2) {
        this.useWise2 = useWise2;
    }

}
