/*
 * Receives broadcasts that report OpenVPN state, turn the watchdog on or off, ask for a status
 * check, or announce boot, and onReceive routes each action to a handler. A repeating alarm aimed
 * back at this receiver drives the watchdog. Each firing re-reads the screen state, re-registers
 * the alarm if the interval must change, and checks that the VPN service is running, asking for
 * recovery if it is not. A state code is forwarded as a status broadcast only when it differs from
 * the last code stored in preferences. The watchdog flag in preferences lets boot handling restore
 * the alarm.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnService;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;

import java.util.Timer;
import java.util.TimerTask;

public class VPNUStateController extends BroadcastReceiver {
	private static final String LOG_TAG = VPNUStateController.class.getSimpleName();

	/**
	 * Persisted flag: startServiceWatchdog sets it true and stopServiceWatchdog sets it false. On
	 * boot it decides whether the alarm is set up again.
	 */
	private static final String WATCHDOG_ENABLED_PREFERENCE = "WATCHDOG_ENABLED_PREFERENCE";
	/**
	 * Last forwarded status code, kept in preferences so duplicate suppression holds across
	 * receiver instances and process restarts.
	 */
	private static final String STATE_CONTROLLER_LAST_STATUS_CODE_PREF = "STATE_CONTROLLER_LAST_STATUS_CODE_PREF";

	private static final String WATCH_DOG_GET_STATUS_ACTION = "dordezo.com.androidvpnunlimitedsdk.vpn.controllers.VPNUStateController.WATCH_DOG_GET_STATUS_ACTION";
	private static final int WATCH_DOG_REQUEST_CODE = 1001;
	private static final long WATCH_DOG_SCREEN_ON_REFRESH_INTERVAL = 20 * 1000;
	private static final long WATCH_DOG_SCREEN_OFF_REFRESH_INTERVAL = 60 * 2 * 1000;
	private static final long CHECK_VPN_CONNECTION_DELAY = 3000;
	/**
	 * Current alarm period. It is static, so every instance in the process shares it. It starts at
	 * the 20 s screen-on value and becomes 120 s while the screen is off.
	 */
	private static long WATCH_DOG_REFRESH_INTERVAL = WATCH_DOG_SCREEN_ON_REFRESH_INTERVAL;

	/**
	 * Set only in onReceive, and the other methods read it, so they need onReceive to have run on
	 * this instance first.
	 */
	private Context context;

    @Override
    public void onReceive(Context ctx, Intent intent) {
		Log.i(LOG_TAG, "onReceive");
	    context = ctx;
		String action = intent.getAction();

		if(TextUtils.isEmpty(action)) return;

	    if (action.equals(OpenVpnService.OPEN_VPN_STATE_BROADCAST_ACTION)) {
			Log.v(LOG_TAG, "Open vpn status report received");
            // A missing extra yields STATE_CODE_UNKNOWN, which is dropped rather than forwarded.
            int statusCode = intent.getIntExtra(OpenVpnService.OPEN_VPN_STATE_BROADCAST_STATUS_KEY, OpenVpnStatus.STATE_CODE_UNKNOWN);
            if (statusCode != OpenVpnStatus.STATE_CODE_UNKNOWN) {
                handleStatus(new OpenVpnStatus(statusCode));
            }
	    } else if (action.equals(WATCH_DOG_GET_STATUS_ACTION)) {
			Log.v(LOG_TAG, "Watch dog status request received");

		    //Change watchdog timer according to screen state
		    PowerManager powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		    boolean isScreenOn;
		    // isInteractive exists from API 20 on; older releases fall back to isScreenOn.
		    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
			    isScreenOn = powerManager.isInteractive();
		    }else{
			    isScreenOn = powerManager.isScreenOn();
		    }

		    // Re-registering only on a change keeps each firing from resetting the alarm. Example:
		    // screen off with the interval still 20 s switches it to 120 s and sets the alarm
		    // again, while later off-screen firings leave it alone.
		    if (isScreenOn){
			    if (WATCH_DOG_REFRESH_INTERVAL != WATCH_DOG_SCREEN_ON_REFRESH_INTERVAL){
				    Log.v(LOG_TAG, "Decreasing refresh interval to active mode.");
				    WATCH_DOG_REFRESH_INTERVAL = WATCH_DOG_SCREEN_ON_REFRESH_INTERVAL;
				    startServiceWatchdog();
			    }
		    }else{
			    if (WATCH_DOG_REFRESH_INTERVAL != WATCH_DOG_SCREEN_OFF_REFRESH_INTERVAL){
				    Log.v(LOG_TAG, "Extending refresh interval to sleep mode.");
				    WATCH_DOG_REFRESH_INTERVAL = WATCH_DOG_SCREEN_OFF_REFRESH_INTERVAL;
				    startServiceWatchdog();
			    }
		    }
		    // checking
		    checkServiceStatus();
	    } else if(action.equals(OpenVpnService.ENABLE_VPN_CONNECTION_BROADCAST_ACTION)) {
			Log.v(LOG_TAG, "Vpn connection is enabled");
		    startServiceWatchdog();
	    } else if(action.equals(OpenVpnService.DISABLE_VPN_CONNECTION_BROADCAST_ACTION)) {
			Log.v(LOG_TAG, "Vpn connection is disabled");
		    stopServiceWatchdog();
	    } else if(action.equals(OpenVpnService.CHECK_SERVICE_CONNECTION_BROADCAST_ACTION)) {
		    Log.v(LOG_TAG, "Check service connection");
		    // The check runs 3000 ms later on the Timer's own thread, not on the receiver thread;
		    // the Timer is then cancelled, which ends its thread.
		    Timer checkServiceTimer = new Timer();
		    checkServiceTimer.schedule(new TimerTask() {
			    @Override
			    public void run() {
				    checkServiceStatus();
				    checkServiceTimer.cancel();
			    }
		    }, CHECK_VPN_CONNECTION_DELAY);
	    } else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
		   Log.v(LOG_TAG, "boot completed!");
		   // Alarms do not survive a reboot, so the stored flag decides whether the watchdog is
		   // set up again.
		   if (isWatchDogEnabled()){
				startServiceWatchdog();
		   }
	    }
    }

    private void handleStatus(OpenVpnStatus status){
	    Log.v(LOG_TAG, "handleStatus " + status.toString());

	    int currentState = status.getStatusCode();
        // The code is saved before the broadcast is sent. Example: CONNECTED arriving twice sends
        // one broadcast, and the second arrival is logged and skipped.
        if(currentState != getLastStateCode()){
            setLastStateCode(currentState);
            //send new status to controller
            Intent statusIntent = new Intent(VPNUConfigurator.STATUS_NOTIFICATION_ACTION);
            statusIntent.putExtra("STATUS_KEY", currentState);
            context.sendBroadcast(statusIntent);
        }else{
            Log.i(LOG_TAG, "Skip notification, reason: same status code");
        }
    }

    public void checkServiceStatus(){
        Log.v(LOG_TAG, "checkServiceStatus");

        if(VPNUServiceConnection.getInstance().isServiceRunning(context)){
            Log.e(LOG_TAG, "Service detected!");
        }else{
            Log.e(LOG_TAG, "Service not detected!");

			// Recovery is handed to VPNUServiceConnection; this class only detects that the
			// service is missing.
			VPNUServiceConnection.getInstance().recoverService(context);
        }
    }

    public synchronized void startServiceWatchdog(){
		// An existing alarm is cancelled first so the new interval replaces the old one.
		// stopServiceWatchdog clears the flag, and the save below sets it again.
		if (isWatchDogAlarmEnabled()){
			stopServiceWatchdog();
		}

	    Log.v(LOG_TAG, "Start Watchdog");

	    KSPreferencesManager.getInstance().saveBooleanPreference(WATCHDOG_ENABLED_PREFERENCE, true);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, VPNUStateController.class);
        intent.setAction(WATCH_DOG_GET_STATUS_ACTION);
		PendingIntent pending = PendingIntent.getBroadcast(context, WATCH_DOG_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.v(LOG_TAG, "Set watchdog repeating to " + WATCH_DOG_REFRESH_INTERVAL);
		// RTC with a start time of now makes the first check fire at once, then once per interval.
		// RTC alarms do not wake a sleeping device; they fire when it next wakes.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), WATCH_DOG_REFRESH_INTERVAL, pending);
	}

	public synchronized void stopServiceWatchdog(){
		if (!isWatchDogAlarmEnabled()){
			Log.v(LOG_TAG, "Watch dog has been already stopped!");
			return;
		}

	    Log.v(LOG_TAG, "Stop Watchdog");

	    KSPreferencesManager.getInstance().saveBooleanPreference(WATCHDOG_ENABLED_PREFERENCE, false);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, VPNUStateController.class);
		intent.setAction(WATCH_DOG_GET_STATUS_ACTION);
		PendingIntent pending = PendingIntent.getBroadcast(context, WATCH_DOG_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pending);
        // Cancelled too, so isWatchDogAlarmEnabled no longer finds it.
        pending.cancel();
	}

	public boolean isWatchDogAlarmEnabled(){
		Intent checkIntent = new Intent(context, VPNUStateController.class);
		checkIntent.setAction(WATCH_DOG_GET_STATUS_ACTION);
		PendingIntent pending = PendingIntent.getBroadcast(context, WATCH_DOG_REQUEST_CODE,
				checkIntent,
				PendingIntent.FLAG_NO_CREATE);
		// FLAG_NO_CREATE returns null when no matching PendingIntent (same component, action and
		// request code) exists. So this reports whether the alarm's PendingIntent is alive, not
		// the preference flag.
		return pending != null;
	}

	public boolean isWatchDogEnabled(){
		return KSPreferencesManager.getInstance().getBooleanPreference(WATCHDOG_ENABLED_PREFERENCE);
	}

	private int getLastStateCode() {
		return KSPreferencesManager.getInstance().getIntPreference(STATE_CONTROLLER_LAST_STATUS_CODE_PREF);
	}

	private void setLastStateCode(int value){
		KSPreferencesManager.getInstance().saveIntPreference(STATE_CONTROLLER_LAST_STATUS_CODE_PREF, value);
	}
}
