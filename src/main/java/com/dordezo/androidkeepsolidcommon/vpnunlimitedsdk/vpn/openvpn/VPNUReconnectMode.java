/*
 * Defines five reconnect modes, each tied to a fixed integer code that carries it across a Parcel.
 * writeToParcel writes the code, and CREATOR turns it back into a constant through fromInt, so the
 * round trip holds only while fromInt maps every code to the constant built with it. getStringName
 * gives each mode a display label.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.os.Parcel;
import android.os.Parcelable;

public enum VPNUReconnectMode implements Parcelable {
    /**
     * The codes do not follow declaration order (ALWAYS is 0 but declared last), so ordinal()
     * cannot stand in for intVal.
     */
    OFF(3),
    WIFI_UNPROTECTED(2),
    WIFI(1),
    MOBILE(4),
    ALWAYS(0);

    public static final Creator<VPNUReconnectMode> CREATOR = new Creator<VPNUReconnectMode>() {
        @Override
        public VPNUReconnectMode createFromParcel(Parcel parcel) {
            return VPNUReconnectMode.fromInt(parcel.readInt());
        }

        @Override
        public VPNUReconnectMode[] newArray(int i) {
            return new VPNUReconnectMode[i];
        }
    };

    private int intVal;

    VPNUReconnectMode(int intVal) {
        this.intVal = intVal;
    }

    public String getStringName() {
        String str = "";

        switch (this) {
            case OFF:
                str = "Off";
                break;
            case WIFI_UNPROTECTED:
                str = "On unprotected WiFi";
                break;
            case WIFI:
                str = "On WiFi";
                break;
            case ALWAYS:
                str = "Always";
                break;
            case MOBILE:
                str = "Mobile";
                break;
            default:
                break;
        }

        return str;
    }

    public int getIntVal() {
        return intVal;
    }

    /**
     * Any code outside 0 to 4, such as 7 or -1, becomes ALWAYS instead of raising an error.
     */
    public static VPNUReconnectMode fromInt(int i) {
        switch (i) {
            case 0:
                return ALWAYS;
            case 1:
                return WIFI;
            case 2:
                return WIFI_UNPROTECTED;
            case 3:
                return OFF;
            case 4:
                return MOBILE;
        }

        return ALWAYS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getIntVal());
    }
}
