package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDevice;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDeviceStatistic;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.List;
import java.util.concurrent.Future;

/**
 * The interface of user's account methods
 */
public interface KSAccountManager
{
    /**
     * Get current session user's devices.
     * @return Devices
     * @throws KSException
     */
    List<KSAccountDevice> getDevices() throws KSException;

    /**
     * Asynchronous get current session user's devices.
     * @return Future task.
     */
    Future<List<KSAccountDevice>> getDevicesAsync(@Nullable VPNUCallback<List<KSAccountDevice>> callback);

    /**
     * Update the user's first name and last name.
     * @param firstName
     * @param lastName
     * @return Result status of update request
     * @throws KSException
     */
    boolean changeUserName(String firstName, String lastName) throws KSException;

    /**
     * Get current session user's account info.
     * @return Account info.
     * @throws KSException
     */
    KSAccountUserInfo getUserInfo() throws KSException;

    /**
     * Asynchronous get current session user's account info.
     * @return Future task.
     */
    Future<KSAccountUserInfo> getUserInfoAsync(@Nullable VPNUCallback<KSAccountUserInfo> callback);

    /**
     * Get current session user's account status.
     * @return Account Status.
     */
    KSAccountStatus getStatus() throws KSException;

    /**
     * Asynchronous get current session user's account status.
     * @return Future task.
     */
    Future<KSAccountStatus> getStatusAsync(@Nullable VPNUCallback<KSAccountStatus> callback);

    /**
     * Get current session user's sessions history for the device.
     * @return User sessions history.
     */
    List<KSAccountDeviceStatistic> getStatisticsForDevice(@NonNull KSAccountDevice device) throws KSException;

    /**
     * Asynchronous get current session user's sessions history for the device.
     * @return Future task.
     */
    Future<List<KSAccountDeviceStatistic>> getStatisticsForDeviceAsync(@NonNull KSAccountDevice device, @Nullable VPNUCallback<List<KSAccountDeviceStatistic>> callback);
}
