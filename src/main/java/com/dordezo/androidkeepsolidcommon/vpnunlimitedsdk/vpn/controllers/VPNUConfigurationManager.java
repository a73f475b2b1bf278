/*
 * Builds OpenVpnConfiguration objects for a VPN server in one of two ways: from a compact "lite"
 * JSON description, or by requesting the "configinfo" API through the supplied KSTransport.
 * Configurations fetched from the server are stored in an in-memory map keyed by region and
 * protocol settings. Each build also reserves a fresh, timestamped log-file path under the
 * directory given to setLogDirectory, and first prunes older openvpn-log files so that only a few
 * remain. JSON and server-side errors reach callers as KSException.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogUtils;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfiguration;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.transport.Wise2Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNUConfigurationManager {

    /**
     * Used by the two-argument getConfiguration; while this is false, every such call goes to the
     * server.
     */
    private static final boolean CACHE_ENABLED_BY_DEFAULT = false;

    /**
     * The cap includes the log file about to be created, so removeOldLogFiles keeps only
     * MAX_STORED_LOG_FILES - 1 existing files.
     */
    private final static int MAX_STORED_LOG_FILES = 5;
    /**
     * Log files are named "openvpn-log-<millis>.log", and getLogFileTimestamp relies on this exact
     * pattern.
     */
    private final static String VPN_LOG_PREFIX = "openvpn-log";
    private final static String LOG_TAG = "VPNUConfigurationManager";

    private final KSTransport transport;
    private final KSRequestBuilder requestBuilder;
    /**
     * Filled on every server fetch, even when the caller did not ask for caching; it is read only
     * when isCachable is true and is emptied by clearConfigurations.
     */
    private HashMap<ConfigurationCache, OpenVpnConfiguration> configurationCacheMap;
    /**
     * While this is null or empty, no log path is added to configurations and no old logs are
     * pruned.
     */
    private String logDirectory;

    public VPNUConfigurationManager(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();
        configurationCacheMap = new HashMap<>();
    }

    public OpenVpnConfiguration getConfigurationFromLite(VPNUServer server, JSONObject vpncLite) throws KSException{
        try {
            JSONObject configJson = new JSONObject();
            VPNUProtoConfig protoConfig = new VPNUProtoConfig(null);

            String protocol = vpncLite.getString("protocol");
            String transport = vpncLite.optString("proto", null);

            if (protocol.contains("wise")) {
                protoConfig.setObfuscationType(VPNUProtoConfig.ObfuscationType.WISE);
                if (protocol.equals("wise-2")){
                    protoConfig.setUseWise2(true);
                }
            } else {
                protoConfig.setObfuscationType(VPNUProtoConfig.ObfuscationType.NONE);
            }

            // Any value other than "tcp" or "udp" leaves the transport unset on protoConfig,
            // although the raw string is still written into each endpoint.
            if (transport.equals("tcp")) {
                protoConfig.setTransport(VPNUProtoConfig.Transport.TCP);
            } else if (transport.equals("udp")){
                protoConfig.setTransport(VPNUProtoConfig.Transport.UDP);
            }

            configJson.put("region_full", server.getName());
            configJson.put("region_description", server.getDescription());

            Iterator<String> keysIterator = vpncLite.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                // These four keys are rebuilt below in another form, so they are kept out of the
                // direct copy.
                if (!key.equals("hosts") && !key.equals("ports") && !key.equals("proto") && !key.equals("protocol")) {
                    configJson.put(key, vpncLite.get(key));
                }
            }

            JSONArray ports = vpncLite.getJSONArray("ports");
            JSONArray endpoints = new JSONArray();
            // Each port becomes one endpoint sharing the transport: proto "udp" with ports [443,
            // 1194] yields [{"proto":"udp","port":443},{"proto":"udp","port":1194}].
            for (int i = 0; i < ports.length(); i++) {
                JSONObject point = new JSONObject();
                point.put("proto", transport);
                point.put("port", ports.getInt(i));
                endpoints.put(point);
            }
            configJson.put("endpoints", endpoints);

            JSONArray addresses = new JSONArray();

            JSONArray hosts = vpncLite.getJSONArray("hosts");
            for (int i = 0; i < hosts.length(); i++) {
                JSONObject address = new JSONObject();
                address.put("ip", hosts.getString(i));
                addresses.put(address);
            }

            configJson.put("addresses", addresses);

            // Pruning old logs runs here as a side effect; the file itself is not created, and
            // only its path is passed on as "log-file".
            String logFilePath = prepareLogFile();
            if (!TextUtils.isEmpty(logFilePath)) {
                configJson.put("log-file", logFilePath);
            }


            OpenVpnConfiguration openVpnConfiguration;
            // This condition holds only when the protocol was exactly "wise-2".
            if (protoConfig.getObfuscationType() == VPNUProtoConfig.ObfuscationType.WISE && protoConfig.isUseWise2()) {
                Wise2Config wise2Config = new Wise2Config(vpncLite.getJSONObject("wise2_config"));
                openVpnConfiguration = new OpenVpnConfiguration(configJson, protoConfig, wise2Config);
            } else {
                openVpnConfiguration = new OpenVpnConfiguration(configJson, protoConfig);
            }

            return openVpnConfiguration;
        } catch (JSONException | NullPointerException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();

            throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
        }
    }

    /**
     * Passes CACHE_ENABLED_BY_DEFAULT, so the lookup skips the cache, but the result is still
     * stored in it.
     */
    public OpenVpnConfiguration getConfiguration(@NonNull VPNUServer server,
                                                 @NonNull VPNUProtoConfig protoConfig) throws KSException {
        return getConfiguration(server, protoConfig, CACHE_ENABLED_BY_DEFAULT);
    }

    public OpenVpnConfiguration getConfiguration(@NonNull VPNUServer server,
                                                 @NonNull VPNUProtoConfig protoConfig,
                                                 boolean isCachable) throws KSException {
        Log.v(LOG_TAG, "getConfiguration");

        ConfigurationCache configurationCache = ConfigurationCache.build(server, protoConfig);
        OpenVpnConfiguration openVpnConfiguration;
        // A cache hit needs both the caller's opt-in and an entry for the same region-and-protocol
        // key. Otherwise the server is queried and the result replaces any existing entry for that
        // key.
        if (isCachable && hasCachedConfiguration(configurationCache)) {
            Log.v(LOG_TAG, "cached configuration found!");
            openVpnConfiguration = getCachedConfiguration(configurationCache);
        } else {
            Log.v(LOG_TAG, "load cached configuration");
            openVpnConfiguration = getConfigurationFromServer(server, protoConfig);
            putConfigurationInCache(configurationCache, openVpnConfiguration);
        }
        // Applied to cached results too, so a stored configuration is always returned carrying the
        // caller's current protoConfig object.
        openVpnConfiguration.setProtoConfig(protoConfig);
        return openVpnConfiguration;
    }

    /**
     * Drops every cached configuration, so the next getConfiguration call for any key fetches from
     * the server.
     */
    public void clearConfigurations(){
        configurationCacheMap.clear();
    }

    /**
     * Sends "configinfo" with the protocol string and the region, reads the "config" object from
     * the reply and attaches a log path. Null arguments give KS_INVALID_PARAMS and an empty region
     * gives KS_ERROR_SERVER_ITEM_REGION_EMPTY, both before any request is sent. Exceptions from
     * sendRequest are not caught here.
     */
    private OpenVpnConfiguration getConfigurationFromServer(@NonNull VPNUServer server,
                                                            @NonNull VPNUProtoConfig protoConfig) throws KSException {
        if (server != null && protoConfig != null) {
            if (!TextUtils.isEmpty(server.getRegion())) {
                KSRequest request = requestBuilder.buildAPIRequest("configinfo");
                request.putParameterObject("protocol", protoConfig.getProtoString());
                request.putParameterObject("region", server.getRegion());

                KSResponse response = transport.sendRequest(request);

                Log.v(LOG_TAG, "response: " + LogUtils.prepareJson(response.getResponseMessage()));

                try {
                    JSONObject responseJSON = new JSONObject(response.getResponseMessage());
                    JSONObject configJson = responseJSON.getJSONObject("config");

                    String logFilePath = prepareLogFile();
                    if (!TextUtils.isEmpty(logFilePath)) {
                        configJson.put("log-file", logFilePath);
                    }

                    OpenVpnConfiguration openVpnConfiguration;
                    if (protoConfig.getObfuscationType() == VPNUProtoConfig.ObfuscationType.WISE && responseJSON.optJSONObject("wise2_config") != null) {
                        Wise2Config wise2Config = new Wise2Config(responseJSON.getJSONObject("wise2_config"));
                        // Changes the caller's protoConfig, which is the same object held by the
                        // cache key built in getConfiguration.
                        protoConfig.setUseWise2(true);
                        openVpnConfiguration = new OpenVpnConfiguration(configJson, protoConfig, wise2Config);
                    } else {
                        openVpnConfiguration = new OpenVpnConfiguration(configJson, protoConfig);
                    }

                    return openVpnConfiguration;
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
                    e.printStackTrace();

                    throw new KSException(new KSDefaultResponse(e, KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE));
                }
            } else {
                throw transport.getLocalizedException(KSResponse.KS_ERROR_SERVER_ITEM_REGION_EMPTY);
            }
        } else {
            throw transport.getLocalizedException(KSResponse.KS_INVALID_PARAMS);
        }
    }

    /**
     * Returns null when no log directory is set. Otherwise it prunes old logs and returns an
     * absolute path named with the current time in milliseconds.
     */
    private String prepareLogFile() {
        String absPath = null;
        if (!TextUtils.isEmpty(logDirectory)) {
            removeOldLogFiles();
            File logFile = new File(logDirectory, VPN_LOG_PREFIX + "-" + System.currentTimeMillis() + ".log");
            Log.v(LOG_TAG, "log file: " + logFile.getAbsolutePath());
            absPath = logFile.getAbsolutePath();
        }
        return absPath;
    }

    /**
     * Collects files whose names start with the prefix, sorts them newest first by the timestamp
     * in their names, and deletes all but the newest MAX_STORED_LOG_FILES - 1.
     */
    private void removeOldLogFiles() {
        List<File> logFiles = new ArrayList<>();
        File dir = new File(logDirectory);
        // If the directory is missing or is a plain file, the list stays empty and nothing is
        // deleted.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                Log.v(LOG_TAG, "name " + name);
                if (name.startsWith(VPN_LOG_PREFIX)) {
                    logFiles.add(files[i]);
                }
            }
        }

        // newest log files first, so the oldest ones are removed below
        Collections.sort(logFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                String timestamp1 = getLogFileTimestamp(o1);
                String timestamp2 = getLogFileTimestamp(o2);

                // Comparing timestamp2 to timestamp1 gives descending order. A name whose
                // timestamp is empty or not a number compares as equal to anything, so the sort
                // decides where it lands.
                if (!TextUtils.isEmpty(timestamp1) && !TextUtils.isEmpty(timestamp2)) {
                    try {
                        return Long.valueOf(Long.parseLong(timestamp2)).compareTo(Long.parseLong(timestamp1));
                    } catch (Exception e) {
                        Log.v(LOG_TAG, "error while parsing log file name! " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                return 0;
            }
        });

        for (int i = 0; i < logFiles.size(); i++) {
            Log.v(LOG_TAG, "found log file: " + logFiles.get(i).getAbsolutePath());
            // Only indices 0 to 3 survive: with six existing logs, the two oldest at indices 4 and
            // 5 are deleted, and the new path brings the total back to five.
            if (i >= MAX_STORED_LOG_FILES - 1) {
                Log.i(LOG_TAG, "remove log file " + logFiles.get(i).getAbsolutePath());
                logFiles.get(i).delete();
            }
        }
    }

    /**
     * Takes the text after "openvpn-log-" and before ".log"; for example, "openvpn-log-42.log"
     * gives "42".
     */
    private String getLogFileTimestamp(File file) {
        return file.getName().split(VPN_LOG_PREFIX + "-")[1].split("\\.log")[0];
    }

    private void putConfigurationInCache(ConfigurationCache configurationCache,
                                         OpenVpnConfiguration configuration) {
        configurationCacheMap.put(configurationCache, configuration);
    }

    private boolean hasCachedConfiguration(ConfigurationCache configurationCache) {
        return configurationCacheMap.containsKey(configurationCache);
    }

    private OpenVpnConfiguration getCachedConfiguration(ConfigurationCache configurationCache) {
        return configurationCacheMap.get(configurationCache);
    }

    /**
     * Must be set before a configuration is built, or no log path is attached and no old logs are
     * pruned.
     */
    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    /**
     * Cache key built from the server's region and the protoConfig object.
     */
    private static class ConfigurationCache {
        private String region;
        private VPNUProtoConfig protoConfig;

        public ConfigurationCache(String region, VPNUProtoConfig protoConfig) {
            this.region = region;
            this.protoConfig = protoConfig;
        }

        /**
         * The key depends only on the region string and the protoConfig's toString text, not on
         * the server object itself.
         */
        public static ConfigurationCache build(VPNUServer server, VPNUProtoConfig protoConfig) {
            return new ConfigurationCache(server.getRegion(), protoConfig);
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public VPNUProtoConfig getProtoConfig() {
            return protoConfig;
        }

        public void setProtoConfig(VPNUProtoConfig protoConfig) {
            this.protoConfig = protoConfig;
        }

        @Override
        public int hashCode() {
            // Joins the region and protoConfig.toString() into one string before hashing; for
            // example, region "us" with text "T" hashes "us:T".
            return (region + ":" + protoConfig.toString()).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Two keys count as equal when their combined hash codes match.
            return obj instanceof ConfigurationCache
                    && obj.hashCode() == hashCode();
        }
    }
}
