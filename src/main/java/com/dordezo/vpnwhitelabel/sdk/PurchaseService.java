/*
 * Names the kinds of purchasable VPN service and maps each constant to a lowercase string and
 * back: toString gives the string and parse reads it, so parse(x.toString()) returns x for every
 * constant.
 */
package com.dordezo.vpnwhitelabel.sdk;

public enum  PurchaseService {
    VPN,
    CHECKLIST_VPN,
    VPN_SLOT,
    VPN_IP,
    VPN_SERVER,
    UNDEF;

    /**
     * These must stay lowercase because parse lowercases its input before matching against them.
     */
    private static final String VPN_VAL = "vpn";
    private static final String CHECKLIST_VPN_VAL = "checklistvpn";
    private static final String VPN_SLOT_VAL = "vpnslot";
    private static final String VPN_IP_VAL = "vpnip";
    private static final String VPN_SERVER_VAL = "vpnserver";
    private static final String UNDEF_VAL = "undef";

    @Override
    public String toString() {
        switch (this) {
            case VPN:
                return VPN_VAL;
            case CHECKLIST_VPN:
                return CHECKLIST_VPN_VAL;
            case VPN_SLOT:
                return VPN_SLOT_VAL;
            case VPN_IP:
                return VPN_IP_VAL;
            case VPN_SERVER:
                return VPN_SERVER_VAL;
            case UNDEF:
                return UNDEF_VAL;
        }
        // Never reached for the six constants, but Java still requires a return after a switch
        // over an enum.
        return UNDEF_VAL;
    }

    public static PurchaseService parse(String str){
        // A null str throws NullPointerException here, and any other text falls to UNDEF; for
        // example, "VpnIP" becomes "vpnip" and gives VPN_IP.
        switch (str.toLowerCase()) {
            case VPN_VAL:
                return PurchaseService.VPN;
            case CHECKLIST_VPN_VAL:
                return PurchaseService.CHECKLIST_VPN;
            case VPN_SLOT_VAL:
                return PurchaseService.VPN_SLOT;
            case VPN_IP_VAL:
                return PurchaseService.VPN_IP;
            case VPN_SERVER_VAL:
                return PurchaseService.VPN_SERVER;
            default:
                return PurchaseService.UNDEF;
        }
    }
}
