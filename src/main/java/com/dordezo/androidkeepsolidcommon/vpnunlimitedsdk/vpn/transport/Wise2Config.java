/*
 * Holds the settings for the wise2 client and converts them between JSON and Android Parcels. The
 * settings are network limits, a listen address, a cryptobox public key and a list of interfaces,
 * each pairing a local input port with a remote address and port. The JSON constructor reads a
 * nested network object plus a top-level cryptobox object and assigns each interface a local port
 * by its position; toJson writes the same layout back. Parcel reading and writing must keep
 * identical field order, and equals and hashCode cover every field, including the interface list
 * element by element.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.transport;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wise2Config implements Parcelable{

    /**
     * One entry of the interfaces list: a local input port, input and output type strings, and a
     * remote address and port.
     */
    public static class Interface implements Parcelable {
        private int inPort;
        private String inType;
        private String outType;
        private String remoteAddress;
        private int remotePort;

        /**
         * Reads the type and remote fields from JSON while the local port comes from the caller; a
         * missing key, or a remote_port that cannot be read as an int, makes the org.json getters
         * throw JSONException.
         */
        public Interface(JSONObject jsonObject, int inPort) throws JSONException {
            this.inType = jsonObject.getString("intype");
            this.outType = jsonObject.getString("outtype");
            this.remoteAddress = jsonObject.getString("remote_address");
            this.remotePort = jsonObject.getInt("remote_port");
            this.inPort = inPort;
        }

        public Interface(int inPort, String inType, String outType, String remoteAddress, int remotePort) {
            this.inPort = inPort;
            this.inType = inType;
            this.outType = outType;
            this.remoteAddress = remoteAddress;
            this.remotePort = remotePort;
        }


        /**
         * Emits the keys the JSON constructor reads plus inport; parsing this output again
         * replaces inport with whatever port the caller passes.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("inport", this.inPort);
            jsonObject.put("intype", this.inType);
            jsonObject.put("outtype", this.outType);
            jsonObject.put("remote_address", this.remoteAddress);
            jsonObject.put("remote_port", this.remotePort);
            return jsonObject;
        }

        public int getInPort() {
            return inPort;
        }

        public void setInPort(int inPort) {
            this.inPort = inPort;
        }

        public String getInType() {
            return inType;
        }

        public void setInType(String inType) {
            this.inType = inType;
        }

        public String getOutType() {
            return outType;
        }

        public void setOutType(String outType) {
            this.outType = outType;
        }

        public String getRemoteAddress() {
            return remoteAddress;
        }

        public void setRemoteAddress(String remoteAddress) {
            this.remoteAddress = remoteAddress;
        }

        public int getRemotePort() {
            return remotePort;
        }

        public void setRemotePort(int remotePort) {
            this.remotePort = remotePort;
        }

        /**
         * Rebuilds Interface objects from a Parcel through the private Parcel constructor.
         */
        public static final Parcelable.Creator<Interface> CREATOR = new Parcelable.Creator<Interface>() {

            @Override
            public Interface createFromParcel(Parcel parcel) {
                return new Interface(parcel);
            }

            @Override
            public Interface[] newArray(int i) {
                return new Interface[i];
            }
        };

        /**
         * Java evaluates arguments left to right, so these reads run in the order writeToParcel
         * writes: int, three strings, int.
         */
        private Interface(Parcel parcel) {
            this(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Field order must match the Parcel constructor; reordering either side shifts every
            // later value.
            parcel.writeInt(inPort);
            parcel.writeString(inType);
            parcel.writeString(outType);
            parcel.writeString(remoteAddress);
            parcel.writeInt(remotePort);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses an exact class match rather than instanceof, so a subclass instance never
            // equals an Interface. The string fields are compared by calling equals on this
            // object's values, which throws NullPointerException if any of them is null.
            if (o == null || getClass() != o.getClass()) return false;
            Interface anInterface = (Interface) o;
            return inPort == anInterface.inPort &&
                    remotePort == anInterface.remotePort &&
                    inType.equals(anInterface.inType) &&
                    outType.equals(anInterface.outType) &&
                    remoteAddress.equals(anInterface.remoteAddress);
        }

        @Override
        public int hashCode() {
            // Uses the 31-multiplier hash over the same five fields that equals compares; for
            // example, inPort 54230 starts result at 54230 before the strings are folded in.
            int result = inPort;
            result = 31 * result + inType.hashCode();
            result = 31 * result + outType.hashCode();
            result = 31 * result + remoteAddress.hashCode();
            result = 31 * result + remotePort;
            return result;
        }
    }

    /**
     * Listen address used when the JSON network object has no listen_address key.
     */
    private static final String LOCALHOST_ADDR = "127.0.0.1";
    /**
     * First local port for parsed interfaces: the entry at array index i gets 54230 + i, so the
     * third entry (i = 2) gets 54232.
     */
    private static final int DEFAULT_PORTS_START = 54230;
    private String listenAddress;
    private int keepAliveTimeSeconds;
    private int maxIdleTimeSeconds;
    private int udpMaxChunkSizeBytes;
    private int tcpMaxChunkSizeBytes;
    private int udpMaxDatagramQueueSize;
    private int maxGarbageSize;
    private String cryptoboxPublicKey;
    private List<Interface> interfaces;

    /**
     * Expects a top-level network object and a cryptobox object beside it, not inside network.
     * Only listen_address is optional; every other numeric key and the interfaces array must be
     * present, or org.json throws JSONException and no config is returned.
     */
    public Wise2Config(JSONObject jsonObject) throws JSONException {
        JSONObject networkJson = jsonObject.getJSONObject("network");
        this.listenAddress = networkJson.has("listen_address") ? networkJson.getString("listen_address") : LOCALHOST_ADDR;
        this.keepAliveTimeSeconds = networkJson.getInt("keep_alive_time_seconds");
        this.maxIdleTimeSeconds = networkJson.getInt("max_idle_time_seconds");
        this.udpMaxChunkSizeBytes = networkJson.getInt("udp_max_chunk_size_bytes");
        this.tcpMaxChunkSizeBytes = networkJson.getInt("tcp_max_chunk_size_bytes");
        this.udpMaxDatagramQueueSize = networkJson.getInt("udp_max_datagram_queue_size");
        this.maxGarbageSize = networkJson.getInt("max_garbage_size");
        this.cryptoboxPublicKey = jsonObject.getJSONObject("cryptobox").getString("public_key");

        // Ports come from array position, so reordering interfaces in the JSON changes which local
        // port each one gets.
        interfaces = new ArrayList<>();
        JSONArray jsonArray = networkJson.getJSONArray("interfaces");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject interfaceJson = jsonArray.getJSONObject(i);
            interfaces.add(new Interface(interfaceJson, DEFAULT_PORTS_START + i));
        }
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * up in this config.
     */
    public Wise2Config(String listenAddress, int keepAliveTimeSeconds, int maxIdleTimeSeconds, int udpMaxChunkSizeBytes, int tcpMaxChunkSizeBytes, int udpMaxDatagramQueueSize, int maxGarbageSize,
                       String cryptoboxPublicKey, List<Interface> interfaces) {
        this.listenAddress = listenAddress;
        this.keepAliveTimeSeconds = keepAliveTimeSeconds;
        this.maxIdleTimeSeconds = maxIdleTimeSeconds;
        this.udpMaxChunkSizeBytes = udpMaxChunkSizeBytes;
        this.tcpMaxChunkSizeBytes = tcpMaxChunkSizeBytes;
        this.udpMaxDatagramQueueSize = udpMaxDatagramQueueSize;
        this.maxGarbageSize = maxGarbageSize;
        this.cryptoboxPublicKey = cryptoboxPublicKey;
        this.interfaces = interfaces;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject networkJson = new JSONObject();
        networkJson.put("listen_address", this.listenAddress);
        networkJson.put("keep_alive_time_seconds", this.keepAliveTimeSeconds);
        networkJson.put("max_idle_time_seconds", this.maxIdleTimeSeconds);
        networkJson.put("udp_max_chunk_size_bytes", this.udpMaxChunkSizeBytes);
        networkJson.put("tcp_max_chunk_size_bytes", this.tcpMaxChunkSizeBytes);
        networkJson.put("udp_max_datagram_queue_size", this.udpMaxDatagramQueueSize);
        networkJson.put("max_garbage_size", this.maxGarbageSize);
        JSONArray jsonArray = new JSONArray();
        for (Interface i : interfaces) {
            jsonArray.put(i.toJson());
        }
        networkJson.put("interfaces", jsonArray);
        jsonObject.put("network", networkJson);
        // The public key goes in its own top-level cryptobox object, matching where the JSON
        // constructor reads it.
        JSONObject cryptoBoxJson = new JSONObject();
        cryptoBoxJson.put("public_key", cryptoboxPublicKey);
        jsonObject.put("cryptobox", cryptoBoxJson);
        return jsonObject;
    }

    public String getListenAddress() {
        return listenAddress;
    }

    public void setListenAddress(String listenAddress) {
        this.listenAddress = listenAddress;
    }

    public int getKeepAliveTimeSeconds() {
        return keepAliveTimeSeconds;
    }

    public void setKeepAliveTimeSeconds(int keepAliveTimeSeconds) {
        this.keepAliveTimeSeconds = keepAliveTimeSeconds;
    }

    public int getMaxIdleTimeSeconds() {
        return maxIdleTimeSeconds;
    }

    public void setMaxIdleTimeSeconds(int maxIdleTimeSeconds) {
        this.maxIdleTimeSeconds = maxIdleTimeSeconds;
    }

    public int getUdpMaxChunkSizeBytes() {
        return udpMaxChunkSizeBytes;
    }

    public void setUdpMaxChunkSizeBytes(int udpMaxChunkSizeBytes) {
        this.udpMaxChunkSizeBytes = udpMaxChunkSizeBytes;
    }

    public int getTcpMaxChunkSizeBytes() {
        return tcpMaxChunkSizeBytes;
    }

    public void setTcpMaxChunkSizeBytes(int tcpMaxChunkSizeBytes) {
        this.tcpMaxChunkSizeBytes = tcpMaxChunkSizeBytes;
    }

    public int getUdpMaxDatagramQueueSize() {
        return udpMaxDatagramQueueSize;
    }

    public void setUdpMaxDatagramQueueSize(int udpMaxDatagramQueueSize) {
        this.udpMaxDatagramQueueSize = udpMaxDatagramQueueSize;
    }

    public int getMaxGarbageSize() {
        return maxGarbageSize;
    }

    public void setMaxGarbageSize(int maxGarbageSize) {
        this.maxGarbageSize = maxGarbageSize;
    }

    public String getCryptoboxPublicKey() {
        return cryptoboxPublicKey;
    }

    public void setCryptoboxPublicKey(String cryptoboxPublicKey) {
        this.cryptoboxPublicKey = cryptoboxPublicKey;
    }

    /**
     * Returns the internal list, not a copy; edits through it change this config, its JSON output
     * and its hash.
     */
    public List<Interface> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<Interface> interfaces) {
        this.interfaces = interfaces;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares all nine fields; interfaces uses List.equals, which relies on Interface.equals
        // element by element and in order. listenAddress, cryptoboxPublicKey and interfaces must
        // be non-null on this side, or the call throws NullPointerException.
        if (o == null || getClass() != o.getClass()) return false;
        Wise2Config that = (Wise2Config) o;
        return keepAliveTimeSeconds == that.keepAliveTimeSeconds &&
                maxIdleTimeSeconds == that.maxIdleTimeSeconds &&
                udpMaxChunkSizeBytes == that.udpMaxChunkSizeBytes &&
                tcpMaxChunkSizeBytes == that.tcpMaxChunkSizeBytes &&
                udpMaxDatagramQueueSize == that.udpMaxDatagramQueueSize &&
                maxGarbageSize == that.maxGarbageSize &&
                listenAddress.equals(that.listenAddress) &&
                cryptoboxPublicKey.equals(that.cryptoboxPublicKey) &&
                interfaces.equals(that.interfaces);
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields as equals with the 31 multiplier, so equal configs hash
        // equally; changing any field through a setter changes the hash, which matters while a
        // config sits in a hash-based collection.
        int result = listenAddress.hashCode();
        result = 31 * result + keepAliveTimeSeconds;
        result = 31 * result + maxIdleTimeSeconds;
        result = 31 * result + udpMaxChunkSizeBytes;
        result = 31 * result + tcpMaxChunkSizeBytes;
        result = 31 * result + udpMaxDatagramQueueSize;
        result = 31 * result + maxGarbageSize;
        result = 31 * result + cryptoboxPublicKey.hashCode();
        result = 31 * result + interfaces.hashCode();
        return result;
    }

    /**
     * Recreates configs from a Parcel through the private Parcel constructor; newArray only
     * allocates the array.
     */
    public static final Parcelable.Creator<Wise2Config> CREATOR = new Parcelable.Creator<Wise2Config>() {

        @Override
        public Wise2Config createFromParcel(Parcel parcel) {
            return new Wise2Config(parcel);
        }

        @Override
        public Wise2Config[] newArray(int i) {
            return new Wise2Config[i];
        }
    };

    private Wise2Config(Parcel parcel) {
        // Reads in the order writeToParcel writes (a string, six ints, a string, then the typed
        // interface list), relying on Java's left-to-right argument evaluation.
        this(parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readInt(),parcel.readInt(),
                parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.createTypedArrayList(Interface.CREATOR));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must mirror the Parcel constructor exactly; a new field has to be added at the
        // same position on both sides.
        parcel.writeString(listenAddress);
        parcel.writeInt(keepAliveTimeSeconds);
        parcel.writeInt(maxIdleTimeSeconds);
        parcel.writeInt(udpMaxChunkSizeBytes);
        parcel.writeInt(tcpMaxChunkSizeBytes);
        parcel.writeInt(udpMaxDatagramQueueSize);
        parcel.writeInt(maxGarbageSize);
        parcel.writeString(cryptoboxPublicKey);
        // writeTypedList pairs with createTypedArrayList(Interface.CREATOR) on the read side, with
        // each element written through Interface.writeToParcel.
        parcel.writeTypedList(interfaces);
    }

}
