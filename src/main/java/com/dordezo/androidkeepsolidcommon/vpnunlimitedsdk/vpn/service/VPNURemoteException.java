/*
 * A RemoteException subclass that carries an optional KSResponse, which stays null until
 * setResponse is called.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import android.os.RemoteException;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

public class VPNURemoteException extends RemoteException {

    private KSResponse response;

    public KSResponse getResponse() {
        return response;
    }

    public void setResponse(KSResponse response) {
        this.response = response;
    }
}
