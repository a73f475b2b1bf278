/*
 * Wraps one integer state code of the connection and derives from it a label for logs or display,
 * a progress percentage, and whether the state counts as intermediate.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

public class OpenVpnStatus {

    /**
     * Codes 0 to 11. The constructor and setter accept any int, and toString and
     * getConnectionProgress treat codes outside this range like STATE_CODE_UNKNOWN.
     */
    public static final int STATE_CODE_UNKNOWN = 0;
    public static final int STATE_CODE_DISABLED = 1;
    public static final int STATE_CODE_CONNECTING = 2;
    public static final int STATE_CODE_AUTHORIZATION = 3;
    public static final int STATE_CODE_READ_CONFIGURATION = 4;
    public static final int STATE_CODE_ASSIGN_IP = 5;
    public static final int STATE_CODE_CONFIGURE_ROUTES = 6;
    public static final int STATE_CODE_CONNECTED = 7;
    public static final int STATE_CODE_TUN_ERROR = 8;
    public static final int STATE_CODE_PROXY_AUTH_FAILED = 9;
    public static final int STATE_CODE_EXECUTABLES_NOT_LINKED = 10;
    public static final int STATE_CODE_WAITING_FOR_NETWORK = 11;

    /**
     * The progress value getConnectionProgress returns for STATE_CODE_CONNECTED; every result lies
     * between 0 and this.
     */
    public static final int MAX_PROGRESS = 100;

    private int statusCode;

    public OpenVpnStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        String status;
        switch (statusCode) {
            case STATE_CODE_UNKNOWN:
                status = "Unknown";
                break;
            case STATE_CODE_DISABLED:
                status = "Disabled";
                break;
            case STATE_CODE_CONNECTING:
                status = "Connecting";
                break;
            case STATE_CODE_AUTHORIZATION:
                status = "Authorization";
                break;
            case STATE_CODE_READ_CONFIGURATION:
                status = "Read configuration";
                break;
            case STATE_CODE_ASSIGN_IP:
                status = "Assign ip";
                break;
            case STATE_CODE_CONFIGURE_ROUTES:
                status = "Configure routes";
                break;
            case STATE_CODE_CONNECTED:
                status = "Connected";
                break;
            case STATE_CODE_TUN_ERROR:
                status = "TUN Error";
                break;
            case STATE_CODE_PROXY_AUTH_FAILED:
                status = "Proxy authorization failed";
                break;
            case STATE_CODE_EXECUTABLES_NOT_LINKED:
                status = "Executables were not linked";
                break;
            case STATE_CODE_WAITING_FOR_NETWORK:
                status = "Waiting for network";
                break;
            default:
                status = "Unknown";
                break;
        }
        return status;
    }

    /**
     * Maps the setup stages to rising percentages; for example, STATE_CODE_ASSIGN_IP (5) gives 70.
     * The default label sits with UNKNOWN and DISABLED, so the error and waiting codes 8 to 11 and
     * any unlisted code give 0.
     */
    public int getConnectionProgress() {
        int progress;
        switch (statusCode) {
            default:
            case STATE_CODE_UNKNOWN:
            case STATE_CODE_DISABLED:
                progress = 0;
                break;
            case STATE_CODE_CONNECTING:
                progress = 20;
                break;
            case STATE_CODE_AUTHORIZATION:
                progress = 40;
                break;
            case STATE_CODE_READ_CONFIGURATION:
                progress = 60;
                break;
            case STATE_CODE_ASSIGN_IP:
                progress = 70;
                break;
            case STATE_CODE_CONFIGURE_ROUTES:
                progress = 80;
                break;
            case STATE_CODE_CONNECTED:
                progress = 100;
                break;
        }
        return progress;
    }

    /**
     * True for every code except CONNECTED, DISABLED and UNKNOWN. Error codes such as
     * PROXY_AUTH_FAILED (9) and out-of-range codes such as 42 therefore also count as
     * intermediate, even though their progress is 0.
     */
    public boolean isIntermediateState() {
        return statusCode != STATE_CODE_CONNECTED &&
                statusCode != STATE_CODE_DISABLED &&
                statusCode != STATE_CODE_UNKNOWN;
    }
}
