/*
 * Fetches the full server list and the streaming server list. Each comes either as a blocking call
 * that throws KSException on failure or as a Future.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services;

import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import java.util.List;
import java.util.concurrent.Future;

/**
 * The VPN servers the account may use.
 */
public interface VPNUServersManager
{
    List<VPNUServer> getServers() throws KSException;

    /**
     * The completion may be null; the returned Future alone then carries the result or the
     * exception.
     */
    Future<List<VPNUServer>> getServersAsync(@Nullable VPNUCallback<List<VPNUServer>> completion);

    List<VPNUServer> getStreamingServers() throws KSException;

    Future<List<VPNUServer>> getStreamingServersAsync(@Nullable VPNUCallback<List<VPNUServer>> completion);
}
