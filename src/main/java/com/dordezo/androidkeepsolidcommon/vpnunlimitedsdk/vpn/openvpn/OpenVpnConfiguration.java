/*
 * Turns a server description in JSON into OpenVPN client configuration text, or takes ready-made
 * text, and keeps the host and region details with it. The JSON constructors store protoConfig and
 * wise2Config first, then build the text with prepareConfig and the host details with
 * HostInfo(JSONObject). The object crosses process boundaries as a Parcelable: writeToParcel and
 * the Parcel constructor must keep the same field order. The setters change the stored settings
 * but never rebuild the text.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.transport.Wise2Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenVpnConfiguration implements Parcelable {

    /**
     * Key in the server JSON whose non-empty value becomes a "log <path>" line in the generated
     * text.
     */
    public static final String CONFIGURATION_LOG_FILE = "log-file";
    private String config;
    private HostInfo hostInfo;
    private VPNUProtoConfig protoConfig;
    private Wise2Config wise2Config;
    /**
     * Stays null when the object is built from ready-made text; then only config and hostInfo
     * carry data.
     */
    private JSONObject serverConfig;

    public OpenVpnConfiguration(String config, String hostName, String regionName, String regionDescription, VPNUProtoConfig protoConfig) {
        this(config, hostName, regionName, regionDescription, protoConfig, null);
    }

    public OpenVpnConfiguration(String config, String hostName, String regionName, String regionDescription, VPNUProtoConfig protoConfig, Wise2Config wise2Config) {
        this.protoConfig = protoConfig;
        this.wise2Config = wise2Config;
        this.config = config;
        hostInfo = new HostInfo(hostName, regionName, regionDescription);
    }

    public OpenVpnConfiguration(JSONObject serverConfig, VPNUProtoConfig protoConfig) throws JSONException {
        this(serverConfig, protoConfig, null);
    }

    /**
     * Fields are assigned before prepareConfig runs because it reads protoConfig, and in wise2
     * mode also wise2Config. A null protoConfig throws NullPointerException at the isUseWise2
     * check.
     */
    public OpenVpnConfiguration(JSONObject serverConfig, VPNUProtoConfig protoConfig, Wise2Config wise2Config) throws JSONException {
        this.protoConfig = protoConfig;
        this.wise2Config = wise2Config;
        this.serverConfig = serverConfig;
        config = prepareConfig(serverConfig);
        hostInfo = prepareHostInfo(serverConfig);
    }

    private HostInfo prepareHostInfo(JSONObject serverConfig) throws JSONException {
        return new HostInfo(serverConfig);
    }

    /**
     * Output order is: raw ovpn_client_params, log, tun-mtu, mssfix, fragment, cipher, tls-cipher,
     * auth, tls-version-min, then local wise2 remotes, the inline ca/cert/key/tls-auth blocks,
     * scramble, direct remotes and finally wise2 routes. A missing ca, cert, key, addresses or
     * endpoints key throws JSONException.
     */
    private String prepareConfig(JSONObject serverConfig) throws JSONException {
        String result = "";
        // direct remote/proto lines, appended at the end of the config
        String remotes = "";

        String ca = serverConfig.getString("ca");
        String cert = serverConfig.getString("cert");
        String key = serverConfig.getString("key");
        String tlsAuth = "";
        if (serverConfig.has("tls-auth"))
            tlsAuth = serverConfig.getString("tls-auth");
        String scrambleKey = "";
        if (serverConfig.has("scramble_key"))
            scrambleKey = serverConfig.getString("scramble_key");

        //optional params from API
        String cipher = null;
        if (serverConfig.has("cipher"))
            cipher = serverConfig.getString("cipher");

        String tlsCipher = null;
        if (serverConfig.has("tls-cipher"))
            tlsCipher = serverConfig.getString("tls-cipher");

        String auth = null;
        if (serverConfig.has("auth"))
            auth = serverConfig.getString("auth");

        String tlsVersion = null;
        if (serverConfig.has("tls-version-min"))
            tlsVersion = serverConfig.getString("tls-version-min");

        // -1 marks an absent key. Any value of zero or more, including 0, produces a tun-mtu line.
        int tun_mtu = serverConfig.optInt("tun-mtu", -1);
        // Holds a Boolean that is null when the key is absent. Only true adds the mssfix line;
        // false and absent add nothing.
        var mssFix = serverConfig.has("mssfix") ? serverConfig.getBoolean("mssfix") : null;
        String fragment = null;
        if (serverConfig.has("fragment"))
            fragment = serverConfig.getString("fragment");

        // When present, this raw text opens the configuration, followed by a newline. Every later
        // directive is appended after it.
        var ovpnClientParams = serverConfig.optString("ovpn_client_params", null);
        if (ovpnClientParams != null)
            result = ovpnClientParams + "\n";

        // A present but empty log-file value adds no log line.
        if (serverConfig.has(CONFIGURATION_LOG_FILE)) {
            var logFile = serverConfig.getString(CONFIGURATION_LOG_FILE);
            if (!TextUtils.isEmpty(logFile))
                result += "log " + logFile + "\n";;
        }
        if (tun_mtu >= 0) {
            result += "tun-mtu " + tun_mtu + "\n";
        }
        if (mssFix != null && mssFix)
            result += "mssfix\n";

        if (fragment != null && !fragment.isEmpty())
            result += "fragment " + fragment + "\n";

        if (cipher != null && !cipher.equals(""))
            result += "cipher " + cipher + "\n";

        if (tlsCipher != null && !tlsCipher.equals(""))
            result += "tls-cipher " + tlsCipher + "\n";

        if (auth != null && !auth.equals(""))
            result += "auth " + auth + "\n";

        if (tlsVersion != null && !tlsVersion.equals(""))
            result += "tls-version-min " + tlsVersion + "\n";

        JSONArray addresses = serverConfig.getJSONArray("addresses");
        JSONArray endpoints = serverConfig.getJSONArray("endpoints");

        // Without wise2, every address is paired with every endpoint, grouped by address. For
        // example, 2 addresses and 3 endpoints give 6 remote/proto pairs. The endpoints array is
        // read even in wise2 mode, so it must exist either way.
        if (!protoConfig.isUseWise2()) {
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.getJSONObject(i);
                for (int j = 0; j < endpoints.length(); j++) {
                    remotes += "remote " + address.getString("ip") + " ";
                    JSONObject endpoint = endpoints.getJSONObject(j);
                    remotes += endpoint.getString("port") + "\n";
                    remotes += "proto " + endpoint.getString("proto") + "\n";
                }
            }
        } else {
            // In wise2 mode the client connects to loopback. Each interface whose in-type matches
            // the protoConfig transport adds one remote line with its in-port and one proto line.
            for (Wise2Config.Interface aInterface : wise2Config.getInterfaces()) {
                if (protoConfig.isSameTransport(aInterface.getInType())) {
                    result += "remote 127.0.0.1 " + aInterface.getInPort() + "\n" +
                            " proto " + aInterface.getInType() + "\n";
                }
            }
        }

        result += "<ca>\n"+
                ca+"\n"+
                "</ca>\n";

        result += "<cert>\n"+
                cert+"\n"+
                "</cert>\n";

        result += "<key>\n"+
                key+"\n"+
                "</key>\n";

        // The tls-auth block and "key-direction 1" are added together, and only for a non-empty
        // key.
        if (tlsAuth.length() > 0) {
            result += "<tls-auth>\n"+
                    tlsAuth+"\n"+
                    "</tls-auth>\n";
            result += "key-direction 1\n";
        }

        if (scrambleKey.length() > 0) {
            result += "scramble obfuscate " + scrambleKey + "\n";
        }

        // In wise2 mode this string is empty, because the loop that fills it only runs in the
        // other branch.
        result += remotes;

        // Each real server address gets a /32 host route through OpenVPN's net_gateway, the
        // gateway that existed before the tunnel. With two addresses this adds two route lines.
        if (protoConfig.isUseWise2()) {
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.getJSONObject(i);
                result += "route " + address.getString("ip") + " 255.255.255.255 net_gateway\n";
            }
        }

        return result;
    }

    public String getConfig() {
        return config;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }


    /**
     * Reads values in exactly the order writeToParcel writes them. Server JSON that fails to parse
     * is logged and left null, so unparceling still succeeds.
     */
    protected OpenVpnConfiguration(Parcel in) {
        config = in.readString();
        String hostName = in.readString();
        String regionName = in.readString();
        String regionDescription = in.readString();
        hostInfo = new HostInfo(hostName,regionName,regionDescription);
        protoConfig = in.readParcelable(VPNUProtoConfig.class.getClassLoader());
        wise2Config = in.readParcelable(Wise2Config.class.getClassLoader());
        try {
            String serverConfigString = in.readString();
            serverConfig = serverConfigString != null ? new JSONObject(serverConfigString) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            serverConfig = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The writes must match the read order in the Parcel constructor. Host details travel as
        // three separate strings, not as one object.
        dest.writeString(config);
        dest.writeString(hostInfo.getHostName());
        dest.writeString(hostInfo.getRegionName());
        dest.writeString(hostInfo.getRegionDescription());
        dest.writeParcelable(protoConfig,flags);
        dest.writeParcelable(wise2Config,flags);
        // Written as null when the object came from ready-made text. The reading side then keeps
        // serverConfig null.
        dest.writeString(serverConfig != null ? serverConfig.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OpenVpnConfiguration> CREATOR = new Creator<OpenVpnConfiguration>() {
        @Override
        public OpenVpnConfiguration createFromParcel(Parcel in) {
            return new OpenVpnConfiguration(in);
        }

        @Override
        public OpenVpnConfiguration[] newArray(int size) {
            return new OpenVpnConfiguration[size];
        }
    };

    public VPNUProtoConfig getProtoConfig() {
        return protoConfig;
    }

    /**
     * Does not regenerate config. The text keeps reflecting the protoConfig that was present at
     * construction.
     */
    public void setProtoConfig(VPNUProtoConfig protoConfig) {
        this.protoConfig = protoConfig;
    }

    public Wise2Config getWise2Config() {
        return wise2Config;
    }

    public JSONObject getServerConfig() {
        return serverConfig;
    }

    /**
     * As with setProtoConfig, the already built configuration text is left unchanged.
     */
    public void setWise2Config(Wise2Config wise2Config) {
        this.wise2Config = wise2Config;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing OpenVpnConfiguration.
     * Outside code needs an outer instance to create one.
     */
    public class HostInfo {

        private static final String HOST_NAME = "hostname";
        private static final String REGION_NAME = "region_full";
        private static final String REGION_DESCRIPTION = "region_description";

        private String hostName;
        private String regionName;
        private String regionDescription;

        public HostInfo(String hostName, String regionName, String regionDescription) {
            this.hostName = hostName;
            this.regionName = regionName;
            this.regionDescription = regionDescription;
        }

        /**
         * All three keys are required. A missing one throws JSONException, which propagates out of
         * the JSON constructors.
         */
        public HostInfo(JSONObject serverConfig) throws JSONException {
            hostName = serverConfig.getString(HOST_NAME);
            regionName = serverConfig.getString(REGION_NAME);
            regionDescription = serverConfig.getString(REGION_DESCRIPTION);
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
    }
}
