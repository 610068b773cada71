package com.prileza.host.passivity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.prileza.utils.common.WLog;

import java.util.ArrayList;

/**
 * Runs AlarmState commands one at a time on a worker thread, under a shared reference-counted
 * partial wake lock.
 */
public class PassiveHost extends IntentService
{
	private static volatile PowerManager.WakeLock wakeLock = null;
	
	public static final int CMD_ON_ALARM = 1;
	public static final int CMD_CANCEL_ALL = 2;
	public static final int CMD_UPDATE_PROFILES = 3;
    public static final int CMD_ON_CONNECTIVITY_CHANGED = 4;
    public static final int CMD_POLL_REQUESTED = 5;
	
	public static final String EXTRA_COMMAND = "cmd";
	public static final String EXTRA_ALARM_ID = "alarmId";

	public static final String PREFS_NAME = "wsmAlarmState";

	private static synchronized PowerManager.WakeLock getWakeLock(Context context)
	{
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrileZa.PassiveHost.Lock");
			// Reference counting lets each acquire from sendCommand and onStartCommand be matched
			// by a release.
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}
	
	public PassiveHost()
	{
        super("WsmPassiveHost");
        // A killed service gets its pending intent redelivered.
        setIntentRedelivery(true);
	}

    public static void sendCommand(Context context, Intent intent)
	{
		PowerManager.WakeLock lock = getWakeLock(context.getApplicationContext());
		lock.acquire();
		context.startService(intent);		
	}

	/**
	 * Logs a passivity message; callers put the "PassiveHost: " prefix in it.
	 */
	public static void log(String message)
	{
		WLog.v(message);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// NOTE: If this method handles will fail, it's flow might be retried later if
		//       redelivery of intent is so configured.
		//       To prevent specific exceptions that shall not be handled and cause app freeze,
		//       a proper checks/implementation should be added regarding the functionality. 
		try {
			if (intent == null) {
                WLog.v("Passivity: unexpected null intent");
			} else {
				int cmdType = intent.getIntExtra(EXTRA_COMMAND, -1);
	
				// Command numbers match the CMD_ constants; unknown or missing commands (-1) do
				// nothing.
				if (cmdType == CMD_ON_ALARM) {
					AlarmState state = AlarmState.getInstance();
					state.onAlarmFired(this, intent.getIntExtra(EXTRA_ALARM_ID, -1));
				} else if (cmdType == CMD_CANCEL_ALL) {
					AlarmState state = AlarmState.getInstance();
					state.cancelAll(this);
				} else if (cmdType == CMD_UPDATE_PROFILES) {
					AlarmState state = AlarmState.getInstance();
                    boolean forceOfflineRestart =
                            intent.getBooleanExtra("restartAlarms", false);
                    ArrayList<String> profileJsons =
                            intent.getStringArrayListExtra(ServerProfile.JSON_PROFILES);
                    ArrayList<ServerProfile> profiles = ServerProfile.fromJsonStrings(profileJsons);
                    state.updateProfiles(this, profiles, forceOfflineRestart);
                } else if (cmdType == CMD_ON_CONNECTIVITY_CHANGED) {
                    // we need this for non-GCM solution to revive connections
                    // called on net state change
                    AlarmState state = AlarmState.getInstance();
                    state.onConnectivityChanged(this);
                } else if (cmdType == CMD_POLL_REQUESTED) {
                    AlarmState state = AlarmState.getInstance();
                    state.onPollRequested(this);
                }
			}
		} finally {
			PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
			// Releases only one reference per intent, so other counts taken for the same intent
			// can stay held.
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
		
		// acquire unless already held, but always for a redelivered intent
		if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY)!=0)
			lock.acquire();

		super.onStartCommand(intent, flags, startId); // onHandleIntent will be called
		
		return START_REDELIVER_INTENT;
	}

}
