package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class VPNUProtoConfig implements Parcelable {
    public static final String OPENVPN_PLAIN                = "openvpn-plain";

    public static final String WISE_PREFERRED_UDP           = "wise-preferred-udp";
    public static final String WISE_PREFERRED_TCP           = "wise-preferred-tcp";

    public static final String OPENVPN_OBFUSCATE_TCP        = "openvpn-obfuscate-tcp";
    public static final String OPENVPN_OBFUSCATE_UDP        = "openvpn-obfuscate-udp";

    public static final String OPENVPN_WISE2_UDP_UDP        = "openvpn-wise2-udp-udp";
    public static final String OPENVPN_WISE2_UDP_TCP        = "openvpn-wise2-udp-tcp";
    public static final String OPENVPN_WISE2_TCP_UDP        = "openvpn-wise2-tcp-udp";
    public static final String OPENVPN_WISE2_TCP_TCP        = "openvpn-wise2-tcp-tcp";

    /**
     * Int codes used when writing to a Parcel: NONE is 0 and WISE is 1, and any unknown code reads
     * back as NONE.
     */
    public static enum ObfuscationType {
        WISE, NONE;

        public static ObfuscationType valueOf(int value) {
            switch (value) {
                case 0: return NONE;
                case 1: return WISE;
                default: return NONE;
            }
        }

        public int value() {
            switch (this) {
                case NONE: return 0;
                case WISE: return 1;
                default: return 0;
            }
        }
    }

    /**
     * Int codes used when writing to a Parcel: UNDEF is 0, TCP is 1 and UDP is 2, and any other
     * code reads back as UNDEF.
     */
    public static enum Transport {
        TCP, UDP, UNDEF;

        public static Transport valueOf(int value) {
            switch (value) {
                case 0: return UNDEF;
                case 1: return TCP;
                case 2: return UDP;
                default: return UNDEF;
            }
        }

        public int value() {
            switch (this) {
                case UNDEF: return 0;
                case TCP: return 1;
                case UDP: return 2;
                default: return 0;
            }
        }
    }

    /**
     * These defaults (NONE, UNDEF, no wise2) stay in place for the string constructor when the
     * string is null or not supported.
     */
    private ObfuscationType obfuscationType = ObfuscationType.NONE;
    private Transport transport = Transport.UNDEF;

    private boolean useWise2 = false;

    /**
     * A null or unknown string gives the plain defaults. A known string sets WISE for every value
     * except "openvpn-plain". The transport comes from the first tcp/udp token in the string. Only
     * the four wise2 strings set useWise2 to true.
     */
    public VPNUProtoConfig(String protoStr) {
        if (protoStr == null || !isSupportedProto(protoStr)) {
            transport = Transport.UNDEF;
            obfuscationType = ObfuscationType.NONE;
        } else {
            switch (protoStr) {
                case OPENVPN_OBFUSCATE_UDP:
                    obfuscationType = ObfuscationType.WISE;
                    transport = Transport.UDP;
                    useWise2 = false;
                    break;
                case OPENVPN_OBFUSCATE_TCP:
                    obfuscationType = ObfuscationType.WISE;
                    transport = Transport.TCP;
                    break;

                case OPENVPN_WISE2_TCP_TCP:
                    obfuscationType = ObfuscationType.WISE;
                    transport = Transport.TCP;
                    useWise2 = true;
                    break;
                // The second token is dropped: "openvpn-wise2-tcp-udp" gives TCP, the same as
                // "openvpn-wise2-tcp-tcp".
                case OPENVPN_WISE2_TCP_UDP:
                    obfuscationType = ObfuscationType.WISE;
                    transport = Transport.TCP;
                    useWise2 = true;
                    break;

                case OPENVPN_WISE2_UDP_UDP:
                    obfuscationType = ObfuscationType.WISE;
                    transport = Transport.UDP;
                    useWise2 = true;
                    break;
                case OPENVPN_WISE2_UDP_TCP:
                    obfuscationType = ObfuscationType.WISE;
                    transport = Transport.UDP;
                    useWise2 = true;
                    break;

                case WISE_PREFERRED_UDP:
                    obfuscationType = ObfuscationType.WISE;
                    transport = Transport.UDP;
                    break;
                case WISE_PREFERRED_TCP:
                    obfuscationType = ObfuscationType.WISE;
                    transport = Transport.TCP;
                    break;

                // Plain OpenVPN leaves the transport UNDEF, so isSameTransport matches only
                // "undef".
                case OPENVPN_PLAIN:
                    obfuscationType = ObfuscationType.NONE;
                    transport = Transport.UNDEF;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same as the three-argument form with useWise2 set to false.
     */
    public VPNUProtoConfig(@NonNull ObfuscationType obfuscationType, @NonNull Transport transport) {
        this(obfuscationType, transport, false);
    }

    public VPNUProtoConfig(@NonNull ObfuscationType obfuscationType, @NonNull Transport transport, boolean useWise2) {
        this.transport = transport;
        this.obfuscationType = obfuscationType;
        this.useWise2 = useWise2;
    }

    public String getProtoString() {
        if (obfuscationType == ObfuscationType.WISE) {
            if (transport == Transport.UDP) return WISE_PREFERRED_UDP;
            else if (transport == Transport.TCP) return WISE_PREFERRED_TCP;
        }

        return OPENVPN_PLAIN;
    }

    /**
     * The string must match one of the nine constants exactly, with the same case. For example,
     * "OPENVPN-PLAIN" returns false.
     */
    public static boolean isSupportedProto(String protoTypeStr) {
        return  protoTypeStr != null &&
                (protoTypeStr.equals(OPENVPN_OBFUSCATE_TCP) ||
                protoTypeStr.equals(OPENVPN_OBFUSCATE_UDP) ||
                protoTypeStr.equals(OPENVPN_PLAIN) ||
                protoTypeStr.equals(OPENVPN_WISE2_TCP_TCP) ||
                protoTypeStr.equals(OPENVPN_WISE2_TCP_UDP) ||
                protoTypeStr.equals(OPENVPN_WISE2_UDP_TCP) ||
                protoTypeStr.equals(OPENVPN_WISE2_UDP_UDP) ||
                protoTypeStr.equals(WISE_PREFERRED_UDP) ||
                protoTypeStr.equals(WISE_PREFERRED_TCP));
    }

    public ObfuscationType getObfuscationType() {
        return obfuscationType;
    }

    public void setObfuscationType(ObfuscationType obfuscationType) {
        this.obfuscationType = obfuscationType;
    }

    public Transport getTransport() {
        return transport;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * Compares the argument with the lowercase enum name, which is "tcp", "udp" or "undef". An
     * empty string returns false.
     */
    public boolean isSameTransport(String protoTypeStr) {
        if (protoTypeStr.isEmpty()) {
            return false;
        }

        return protoTypeStr.equals(transport.name().toLowerCase());
    }

    public boolean isUseWise2() {
        return useWise2;
    }

    public void setUseWise2(boolean useWise2) {
        this.useWise2 = useWise2;
    }

    @Override
    public String toString() {
        return getProtoString();
    }

    /// Parcelable
    private VPNUProtoConfig(Parcel in) {
        this(ObfuscationType.valueOf(in.readInt()),
                Transport.valueOf(in.readInt()),
                (in.readByte() != 0));
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel through the private Parcel
     * constructor.
     */
    public static final Creator<VPNUProtoConfig> CREATOR = new Creator<VPNUProtoConfig>() {
        @Override
        public VPNUProtoConfig createFromParcel(Parcel in) {
            return new VPNUProtoConfig(in);
        }

        @Override
        public VPNUProtoConfig[] newArray(int size) {
            return new VPNUProtoConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order must stay the same as the read order in the Parcel constructor, or the
        // values land in the wrong fields.
        parcel.writeInt(obfuscationType.value());
        parcel.writeInt(transport.value());
        parcel.writeByte((byte) (useWise2 ? 1 : 0));
    }

    /// equals
    @Override
    public boolean equals(Object o) {
        // Two configs are equal when their protocol strings match. For example, WISE/TCP with
        // wise2 and WISE/TCP without wise2 both print "wise-preferred-tcp" and so are equal.
        return o != null
                && o instanceof VPNUProtoConfig
                && (o.toString().hashCode() == this.hashCode() || o.toString().equals(toString()));
    }

    @Override
    public int hashCode() {
        // Built from the protocol string, so it stays consistent with equals.
        return toString().hashCode();
    }
}
