/*
 * Declares a Binder IPC contract for setting up, switching and querying a VPN service from another
 * process. Stub is the service-side base: onTransact checks the interface token, reads the
 * arguments, calls the abstract method a subclass implements, then writes a no-exception marker
 * followed by any result. Clients get an instance from asInterface, which returns the Stub itself
 * within the same process or otherwise wraps the binder in Proxy. Proxy writes the token and
 * arguments, makes a blocking transact call and reads the reply back in the same order. Both sides
 * must agree on transaction codes and field order, or values are read from the wrong positions.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfiguration;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.VPNUReconnectMode;

public interface IRemoteVPNUService extends IInterface {

    int setup(OpenVpnConfiguration configuration) throws RemoteException;

    void clearConfiguration() throws RemoteException;

    boolean isConfigurationSetupCompleted() throws RemoteException;

    int enableVPN() throws RemoteException;

    int disableVPN() throws RemoteException;

    boolean isVpnEnabled() throws RemoteException;

    int getStatus() throws RemoteException;

    void setReconnectMode(VPNUReconnectMode mode) throws RemoteException;

    void notifyTrustedNetworksListChanged() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteVPNUService {
        /**
         * Proxy writes this token at the start of every request, and enforceInterface on the Stub
         * side rejects a request whose token does not match. It is also the answer to
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IRemoteVPNUService";
        /**
         * Used by the switch in onTransact and the transact calls in Proxy. The numbers are part of
         * the binder protocol, so they must not change.
         */
        static final int TRANSACTION_clearConfiguration = 2;
        static final int TRANSACTION_disableVPN = 5;
        static final int TRANSACTION_enableVPN = 4;
        static final int TRANSACTION_getStatus = 7;
        static final int TRANSACTION_isConfigurationSetupCompleted = 3;
        static final int TRANSACTION_isVpnEnabled = 6;
        static final int TRANSACTION_notifyTrustedNetworksListChanged = 9;
        static final int TRANSACTION_setReconnectMode = 8;
        static final int TRANSACTION_setup = 1;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find
         * it, so callers in the same process skip marshalling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case must read the request in exactly the order the matching Proxy method wrote it,
         * and must write the reply in the order Proxy reads it. Returning true marks the code as
         * handled.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            int status;
            switch (code) {
                case TRANSACTION_setup:
                    parcel.enforceInterface(DESCRIPTOR);
                    // A leading int flags a nullable argument: 0 passes null to setup, and any
                    // other value means a configuration follows, decoded by its CREATOR.
                    status = setup(parcel.readInt() != 0 ? OpenVpnConfiguration.CREATOR.createFromParcel(parcel) : null);
                    // Proxy calls readException before readInt, so the no-exception marker has to
                    // come before the status.
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                case TRANSACTION_clearConfiguration:
                    parcel.enforceInterface(DESCRIPTOR);
                    clearConfiguration();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isConfigurationSetupCompleted:
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isConfigurationSetupCompleted = isConfigurationSetupCompleted();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, which is how the Proxy
                    // getters decode them.
                    reply.writeInt(isConfigurationSetupCompleted ? 1 : 0);
                    return true;
                case TRANSACTION_enableVPN:
                    parcel.enforceInterface(DESCRIPTOR);
                    status = enableVPN();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                case TRANSACTION_disableVPN:
                    parcel.enforceInterface(DESCRIPTOR);
                    status = disableVPN();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                case TRANSACTION_isVpnEnabled:
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean isVpnEnabled = isVpnEnabled();
                    reply.writeNoException();
                    reply.writeInt(isVpnEnabled ? 1 : 0);
                    return true;
                case TRANSACTION_getStatus:
                    parcel.enforceInterface(DESCRIPTOR);
                    status = getStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                case TRANSACTION_setReconnectMode:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Uses the same null-flag scheme as setup. The mode is a single int decoded by
                    // fromInt, so an unknown code reaches setReconnectMode as ALWAYS.
                    setReconnectMode(parcel.readInt() != 0 ? VPNUReconnectMode.CREATOR.createFromParcel(parcel) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyTrustedNetworksListChanged:
                    parcel.enforceInterface(DESCRIPTOR);
                    notifyTrustedNetworksListChanged();
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query without enforceInterface, because such a request
                // carries no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes this interface does not define fall back to Binder's default handling.
                    return super.onTransact(code, parcel, reply, flags);
            }
        }

        /**
         * Returns null for a null binder. Otherwise it returns the local implementation when one
         * is registered in this process, and a Proxy when the binder belongs to another process or
         * holds an object of another type.
         */
        public static IRemoteVPNUService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IRemoteVPNUService)) {
                return new Proxy(iBinder);
            }
            return (IRemoteVPNUService) localInterface;
        }

        private static class Proxy implements IRemoteVPNUService {
            /**
             * Binder of the remote service. Every call goes through it, and asBinder hands it back
             * so the proxy can be compared with or linked to the remote object.
             */
            private IBinder mRemote;

            public String getInterfaceDescriptor() {
                return IRemoteVPNUService.Stub.DESCRIPTOR;
            }

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Writes the same 1/0 null flag that Stub reads: with a null configuration only the 0
             * is sent, and the service receives null.
             */
            public int setup(OpenVpnConfiguration openVpnConfiguration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The finally block recycles both pooled parcels even when transact or
                // readException throws, so a failed call does not keep them.
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    if (openVpnConfiguration != null) {
                        data.writeInt(1);
                        openVpnConfiguration.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a two-way call that blocks until the service has filled
                    // reply. A dead remote process surfaces here as a RemoteException.
                    this.mRemote.transact(TRANSACTION_setup, data, reply, 0);
                    // Rethrows any exception the remote side recorded in the reply before the
                    // status int is read. This matches the marker the Stub writes first.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void clearConfiguration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_clearConfiguration, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isConfigurationSetupCompleted() throws RemoteException {
                // The result starts true and is cleared only when the reply int is 0, so any
                // nonzero value, such as 2, reads as true.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isConfigurationSetupCompleted, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int enableVPN() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_enableVPN, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int disableVPN() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_disableVPN, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isVpnEnabled() throws RemoteException {
                // Decoded like isConfigurationSetupCompleted: 0 means disabled, and any other int
                // means enabled.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isVpnEnabled, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getStatus, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setReconnectMode(VPNUReconnectMode mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    // A null mode is sent as a lone 0 flag and reaches the service as null. A
                    // non-null mode sends 1 followed by its int code.
                    if (mode != null) {
                        data.writeInt(1);
                        mode.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_setReconnectMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Carries no arguments and returns nothing, yet it still waits for the reply so that
             * an exception from the remote side reaches the caller.
             */
            public void notifyTrustedNetworksListChanged() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVPNUService.Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_notifyTrustedNetworksListChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
