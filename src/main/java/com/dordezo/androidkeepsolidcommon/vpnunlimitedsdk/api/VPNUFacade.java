/*
 * Keeps one lazily created facade that, once prepared, also hands out a VPN configurator and a
 * servers manager, both built on the parent's request transport. Until prepare runs, the package
 * name and both managers are null.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.KSFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services.VPNUServersManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.services.VPNUDefaultServersManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.vpn.VPNUDefaultConfigurator;

/**
 * The SDK's process-wide entry point: KSFacade's managers plus the VPN configurator and the
 * servers manager.
 */
public class VPNUFacade extends KSFacade
{
    private static VPNUFacade mInstance;

    private String packageName;
    private VPNUConfigurator vpnuConfigurator;
    private VPNUServersManager serversManager;

    private VPNUFacade()
    {
    }

    /**
     * Synchronized so that threads racing on the first call share one instance.
     */
    public static synchronized VPNUFacade getInstance()
    {
        if (mInstance == null) {
            mInstance = new VPNUFacade();
        }
        return mInstance;
    }

    /**
     * Prepares KSFacade, then the configurator and the servers manager on its transport. The
     * package name kept here prefixes the SDK's broadcast actions.
     */
    @Override
    public void prepare(Context context, String appID, String appSecret, String baseURL)
    {
        // Runs before the managers below are built, and both of them take getRequestTransport()'s
        // value.
        super.prepare(context, appID, appSecret, baseURL);
        this.packageName = context.getPackageName();

        // The configurator is a shared singleton, so a second prepare re-inits the same object,
        // while the servers manager is replaced by a new one each time.
        VPNUDefaultConfigurator configurator = VPNUDefaultConfigurator.getInstance();
        configurator.init(context, getRequestTransport());
        this.vpnuConfigurator = configurator;
        this.serversManager = new VPNUDefaultServersManager(getRequestTransport());
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public VPNUConfigurator getVpnuConfigurator()
    {
        return this.vpnuConfigurator;
    }

    public VPNUServersManager getServersManager()
    {
        return this.serversManager;
    }
}
