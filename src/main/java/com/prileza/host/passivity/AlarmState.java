/*
 * Keeps one poll alarm per server account and stores the list as JSON in shared preferences. For
 * each alarm it polls the server through a native call, records the result, and schedules the next
 * wake-up with AlarmManager. Each public entry point follows the same order: loadState reads the
 * alarm list and lastAlarmId, the alarms are polled or cancelled in memory, saveState writes
 * everything back, and startHostService sends the same JSON to HostService. Alarm ids also serve
 * as PendingIntent request codes, which is how cancelling and rescheduling find the wake-up that
 * belongs to an alarm.
 */
package com.prileza.host.passivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.prileza.host.AppHost;
import com.prileza.host.HostService;
import com.prileza.utils.common.WLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AlarmState
{
	/**
	 * Single shared instance; its only field is lastAlarmId, and loadState overwrites that field
	 * at the start of each entry point.
	 */
	private static AlarmState instance = new AlarmState();
	public static AlarmState getInstance() { return instance; }
	
	/**
	 * Next id to hand out. loadState replaces it with the stored value (default 1) and saveState
	 * persists it, so ids keep rising across runs and are not reused after an alarm is removed.
	 */
	private int lastAlarmId = 1;

	private AlarmState()
	{
	}

    /**
     * Returns the server's poll reply as a JSON string; pollServer reads host_enabled, host_id and
     * result from it.
     */
    private static native String nativeMakePoll(String gcmRegId, String username, String domain,
                                                String password, String server, int alarmIntervalSeconds);

    /**
     * cancelAlarm ignores the returned int.
     */
    private static native int nativeMakeOffline(String username, String domain,
                                                String password, String server, int hostId);
	
    /**
     * Returns 0 on success, the server's own result code, or one of the local codes 600 to 602. It
     * also writes hostEnabled and hostId into updatedAlarm, which every caller passes as the same
     * alarm it is scheduling.
     */
    private static int pollServer(Context context, ServerProfile profile, PollAlarm updatedAlarm)
	{
        GcmRegistrar gcmRegistrar = new GcmRegistrar();

		// This call may register with GCM on first use or after an app update, so it can block on
		// the network.
		String regId = gcmRegistrar.getRegistrationId(context);
		if (regId == null || regId.isEmpty()) {
            WLog.w("Passivity: GCM is not registered");
			return 602; // not registered at GCM
		}

		AppHost.getInstance();

        String result = nativeMakePoll(regId, profile.user, profile.domain,
                                       profile.password, profile.url, profile.pollingInterval);
		// An empty or null reply stops here, leaving the alarm's host fields as they were.
		if (TextUtils.isEmpty(result))
            return 600; // empty poll result

        JSONObject json;
        int errorCode = 0;
        boolean parsed = false;
        try {
            json = new JSONObject(result);

            // optBoolean and optInt fall back to enabled and host id 0 when the keys are absent.
            // Because these fields are set before result is read, a reply without result still
            // updates them and then yields 601.
            updatedAlarm.hostEnabled = json.optBoolean(ServerProfile.JSON_HOST_ENABLED, true);
            updatedAlarm.hostId = json.optInt(ServerProfile.JSON_HOST_ID, 0);
            // getInt throws when result is missing or not a number, which leaves parsed false.
            errorCode = json.getInt(ServerProfile.JSON_RESULT);
            parsed = true;
        } catch(JSONException e) {
            WLog.w("Passivity: failed to parse json result: " + e.getMessage());
        }

        if (!parsed) {
            errorCode = 601; // failed to parse poll result
        }

        return errorCode;
	}

    /**
     * Writes each alarm as {profile:{...}, alarm:{id, next_poll, errors, last_error, host_enabled,
     * host_id}} inside {alarms:[...]}, the shape PollAlarm(JSONObject) reads back. An alarm that
     * fails to serialize is dropped instead of aborting the whole list.
     */
    private static String toJson(ArrayList alarms)
    {
        JSONArray json_alarms = new JSONArray();
        for (PollAlarm alarm: (ArrayList<PollAlarm>)alarms) {
            try {
                JSONObject jsonObj = new JSONObject();
                // The profile JSON includes the password, so both the stored state and the
                // HostService extra carry it.
                jsonObj.put(ServerProfile.JSON_PROFILE, alarm.profile.toJson());

                JSONObject alarmObj = new JSONObject();
                alarmObj.put(PollAlarm.JSON_ID, alarm.id);
                alarmObj.put(PollAlarm.JSON_NEXT_POLL, alarm.nextPoll);
                alarmObj.put(PollAlarm.JSON_ERRORS, alarm.errors);
                alarmObj.put(PollAlarm.JSON_LAST_ERROR, alarm.lastError);
                alarmObj.put(ServerProfile.JSON_HOST_ENABLED, alarm.hostEnabled);
                alarmObj.put(PollAlarm.JSON_HOST_ID, alarm.hostId);
                jsonObj.put(PollAlarm.JSON_ALARM, alarmObj);

                json_alarms.put(jsonObj);
            } catch(JSONException e) {
                WLog.w("Passivity: failed to serialize alarm, ignored");
            }
        }

        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(PollAlarm.JSON_ALARMS, json_alarms);
        } catch(JSONException e) {
            WLog.w("Passivity: failed to serialize alarms, ignored");
        }

        return mainObj.toString();
    }

    /**
     * Reads the alarms JSON that startHostService puts in its intent extras and turns each alarm
     * into a ProfileEntry built from the profile name, the domain, the last error and the enabled
     * flag. A null bundle or a missing key gives an empty list.
     */
    public static ArrayList fromBundle(Bundle bundle)
    {
        ArrayList res = new ArrayList();
        if (bundle == null)
            return res;

        String json = bundle.getString(PollAlarm.JSON_ALARMS);
        if (json == null)
            json = "";

        ArrayList alarmlist = parseAlarms(json);
        for (PollAlarm entry: (ArrayList<PollAlarm>)alarmlist) {
            ProfileEntry profile = new ProfileEntry(entry.profile.name,
                                                    entry.profile.domain,
                                                    entry.lastError,
                                                    entry.hostEnabled);
            res.add(profile);
        }

        return res;
    }

    /**
     * Empty input gives an empty list. A bad top-level document or a missing alarms array also
     * gives an empty list, while a single bad entry is logged and skipped so the others survive.
     */
    private static ArrayList parseAlarms(String data)
    {
        ArrayList res = new ArrayList();
        if (TextUtils.isEmpty(data))
            return res;

        try {
            JSONObject mainObj = new JSONObject(data);
            JSONArray json_alarms = mainObj.getJSONArray(PollAlarm.JSON_ALARMS);
            for (int i=0; i<json_alarms.length(); i++) {
                PollAlarm newAlarm = null;
                try {
                    JSONObject jsonObj = json_alarms.getJSONObject(i);
                    // Throws if any profile or alarm key is missing, so a partly written entry is
                    // skipped as a whole.
                    newAlarm = new PollAlarm(jsonObj);
                } catch(JSONException e) {
                    WLog.w("Passivity: profile " + i + " parse failed");
                }
                if (newAlarm != null)
                    res.add(newAlarm);
            }
        } catch (JSONException e) {
            WLog.w("Passivity: failed to parse alarms");
        }

        return res;
    }

    /**
     * Takes the host offline on the server when its id is known, then cancels the pending wake-up.
     * The alarm stays in the list with its fields unchanged; removing or rescheduling it is left
     * to the caller.
     */
    private static void cancelAlarm(Context context, PollAlarm alarm)
    {
        log("Cancel alarm: " + alarm.profile.toString() + ", host_id: " + alarm.hostId);
        //
        // make host offline in web account
        //
        ServerProfile profile = alarm.profile;
        int hostId = alarm.hostId;
        AppHost.getInstance();
        // hostId stays 0 until a poll reply supplies a non-zero host_id.
        if (hostId == 0) {
            log("Cannot make host offline, hostid is not known");
        }
        else {
            nativeMakeOffline(profile.user, profile.domain,
                    profile.password, profile.url, hostId);
        }

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A PendingIntent built with the same request code and the same receiver matches the
        // scheduled one, so AlarmManager.cancel can find it without the original object.
        manager.cancel(createPendingIntent(context, alarm.id));
    }

    /*
        Polls the server and schedules the next poll;
        after errors the next poll comes sooner, after success in 23 hours
     */
    private static void scheduleAlarm(Context context, PollAlarm alarm, boolean noErrorInc)
    {
        // The poll runs before any timing decision, so each scheduling call makes a network round
        // trip and refreshes hostEnabled and hostId.
        int err = pollServer(context, alarm.profile, alarm);

        long timedelta = (60 * 60 * 23) * 1000; // 23 hours

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (err != 0) {
            // Backoff delays in seconds; the index is the error count before this failure, clamped
            // to 0..11, so errors 1-3 wait 1 minute and 12 or more wait 1 hour.
            long[] timedeltas = new long[]
                    {
                            60 * 1,      // error 1
                            60 * 1,      // error 2
                            60 * 1,      // error 3
                            60 * 3,      // error 4
                            60 * 3,      // error 5
                            60 * 3,      // error 6
                            60 * 10,     // error 7
                            60 * 10,     // error 8
                            60 * 10,     // error 9
                            60 * 60,     // error 10
                            60 * 60,     // error 11
                            60 * 60,     // error 12
                    };

            // A connectivity retry (noErrorInc) waits by the same count and stores no new error.
            int errors = alarm.errors;
            if (errors < 0)
                errors = 0;
            if (errors >= timedeltas.length)
                errors = timedeltas.length - 1;

            // Example: with alarm.errors at 4 before this failure, index 4 gives 180 s, so the
            // next poll comes 180000 ms later and errors becomes 5.
            timedelta = timedeltas[errors] * 1000;

            // we don't want to increase error counter
            if (!noErrorInc)
                alarm.errors++;

            // lastError is updated even on a connectivity retry; onConnectivityChanged uses
            // lastError != 0 to choose the alarms it retries.
            alarm.lastError = err;
        }
        else
        {
            // Success resets the backoff, so the next failure starts again at 1 minute.
            alarm.errors = 0;
            alarm.lastError = 0;
        }

        // Wall-clock time, to match RTC_WAKEUP. It is stored in nextPoll so that updateProfiles
        // can spot overdue alarms later.
        long nextPollTimeMillis = timedelta + System.currentTimeMillis();
        manager.set(AlarmManager.RTC_WAKEUP, nextPollTimeMillis,
                                         createPendingIntent(context, alarm.id));
        alarm.nextPoll = nextPollTimeMillis;
        log("Passivity: alarm "+alarm.id+" set to time "+
                new Timestamp(nextPollTimeMillis).toString()+
                                           " for host: "+alarm.hostId);

    }

    /**
     * Writes the alarm JSON and lastAlarmId in one synchronous commit, so an id just handed out is
     * saved together with the alarm that uses it.
     */
    private void saveState(Context context, ArrayList alarms)
    {
        SharedPreferences prefs = context.getSharedPreferences(PassiveHost.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PollAlarm.JSON_ALARMS_JSON, toJson(alarms));
        editor.putInt(PollAlarm.JSON_LAST_ALARM_ID, lastAlarmId);
        editor.commit();
    }

    /*
        return: true if alarms were added
     */
    private boolean addNewProfiles(Context context, ArrayList alarms, ArrayList newProfiles)
    {
        if (newProfiles.isEmpty())
            return false;

        boolean profilesAdded;
        ArrayList addedAlarms = new ArrayList();
        // A profile counts as new only when no stored alarm matches its user, domain and url.
        // Password changes have already been handled in updateProfiles by this point.
        for (ServerProfile newprofile: (ArrayList<ServerProfile>)newProfiles) {

            boolean existsAlready = false;
            for (PollAlarm alarm: (ArrayList<PollAlarm>)alarms) {
                if (alarm.profile.matchesAccount(newprofile)) {
                    existsAlready = true;
                    break;
                }
            }

            //
            // add new alarm
            //
            if (!existsAlready) {

                //
                // add new alarm object
                //
                PollAlarm newAlarm = new PollAlarm();
                newAlarm.profile = newprofile;
                newAlarm.errors = 0;
                newAlarm.lastError = 0;
                // The id is taken before scheduleAlarm because it becomes the request code of the
                // PendingIntent the first wake-up is set with.
                newAlarm.id = lastAlarmId;
                lastAlarmId++;
                // Each new alarm polls the server at once, inside this loop.
                scheduleAlarm(context, newAlarm, false);

                addedAlarms.add(newAlarm);
            }

        } // end for

        // The new alarms are appended only after the loop, so profiles later in newProfiles are
        // compared only against the alarms loaded from storage.
        profilesAdded = !addedAlarms.isEmpty();

        //
        // add added alarm
        //
        alarms.addAll(addedAlarms);

        return profilesAdded;
    }

    /**
     * The alarm id serves as both the request code and an extra: the request code keeps each
     * alarm's PendingIntent distinct, and AlarmBroadcastReceiver reads the extra.
     * FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a new one is created.
     */
    private static PendingIntent createPendingIntent(Context context, int alarmId)
    {
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra(PollAlarm.ALARM_ID, alarmId);
		return PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
	
    /**
     * Sends the full alarm list to HostService under the OnPassiveProfiles flag; fromBundle reads
     * this extra back.
     */
    private static void startHostService(Context context, ArrayList alarms)
    {
        log("Start host service to display alarms");
        Intent intent = new Intent(context, HostService.class);
        intent.putExtra("com.prileza.host.OnPassiveProfiles", true);
        intent.putExtra(PollAlarm.JSON_ALARMS, toJson(alarms));
        context.startService(intent);
    }

    private static void log(String message)
	{
        WLog.v("Passivity: " + message);
	}

    /**
     * Also resets lastAlarmId from storage, so the in-memory counter is only meaningful after this
     * call. It returns an empty list when nothing is stored yet.
     */
    private ArrayList loadState(Context context)
	{
        SharedPreferences prefs = context.getSharedPreferences(PassiveHost.PREFS_NAME, Context.MODE_MULTI_PROCESS);
		
		lastAlarmId = prefs.getInt(PollAlarm.JSON_LAST_ALARM_ID, 1);

        String json = prefs.getString(PollAlarm.JSON_ALARMS_JSON, "");
        return parseAlarms(json);
    }

    /**
     * Brings the stored alarms in line with newProfiles in four passes, each saved and published
     * before the next: drop alarms whose account is gone, re-register accounts whose password
     * changed, re-poll overdue alarms or re-arm all of them when forceOfflineRestart is set, then
     * add alarms for new accounts. A null or empty list returns at once and never clears alarms;
     * cancelAll does that.
     */
    public final void updateProfiles(Context context, ArrayList newProfiles, boolean forceOfflineRestart)
    {
        if (newProfiles == null || newProfiles.size() == 0 ) {
            return;
        }

        //
        // check GCM
        //
        GcmRegistrar gcmRegistrar = new GcmRegistrar();

        // The GCM check only logs and the method goes on either way. getRegistrationId here may
        // register the device, so later polls already have an id.
        if (!gcmRegistrar.isPlayServicesAvailable(context)) {
            WLog.w("Passivity: No valid Google Play Services APK found.");
        } else {
            String regId = gcmRegistrar.getRegistrationId(context);
            if (regId == null || regId.isEmpty()) {
                WLog.v("Passivity: failed to register GCM");
            }
        }

        //
        // load stored state
        //
        ArrayList alarms = loadState(context);
        // this is the smallest info UI needs to have to be updated
        startHostService(context, alarms);

        //
        // remove profiles
        //
        boolean profilesRemoved = false;
        if (!newProfiles.isEmpty()) {
            Iterator alarmit = alarms.iterator();
            while (alarmit.hasNext()) {
                boolean existsyet = false;
                PollAlarm alarm = (PollAlarm) alarmit.next();
                for (ServerProfile newprofile : (ArrayList<ServerProfile>) newProfiles) {
                    if (alarm.profile.matchesAccount(newprofile)) {
                        existsyet = true;
                        break;
                    }
                }

                if (!existsyet) {
                    // cancelAlarm runs before removal, while the alarm's profile and host id are
                    // still available for the offline call.
                    cancelAlarm(context, alarm);

                    //
                    // remove alarm object
                    //
                    alarmit.remove();
                    profilesRemoved = true;
                }
            }
        }

        //
        // we must store state before try to continue, because
        // updating passwords at web server can take additional time
        // and store result could have been lost if this service is killed during wait
        //
        if (profilesRemoved) {
            saveState(context, alarms);
            startHostService(context, alarms);
        }


        //
        // update passwords if changed
        //
        boolean profilesUpdated = false;
        if (!newProfiles.isEmpty())
        {
            for (ServerProfile newprofile : (ArrayList<ServerProfile>) newProfiles)
            {
                for (PollAlarm alarm : (ArrayList<PollAlarm>) alarms)
                {
                    if (alarm.profile.matchesAccount(newprofile))
                    {
                        // if profile changed
                        // needs to free activation from old account
                        // and create alarm with new account
                        if (!TextUtils.equals(alarm.profile.password, newprofile.password))
                        {
                            // cancel alarm and free this profile on server
                            profilesUpdated = true;
                            // Matching ignores the password, so a changed password keeps the same
                            // alarm and id. The host is taken offline with the old password first,
                            // then the new password is stored and polled.
                            cancelAlarm(context, alarm);

                            //
                            // replace alarm settings
                            //
                            alarm.profile.password = newprofile.password;
                            scheduleAlarm(context, alarm, false);
                        }
                    }
                } // end for
            } // end for
        }

        //
        // we must store state before try to continue, because
        // updating passwords at web server can take additional time
        // and store result could have been lost if this service is killed during wait
        //
        if (profilesUpdated) {
            saveState(context, alarms);
            startHostService(context, alarms);
        }

        // Re-poll overdue alarms and refresh pending intents
        boolean alarmsRepolled = false;
        if (!alarms.isEmpty()) {
            for (PollAlarm alarm: (ArrayList<PollAlarm>)alarms) {
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // An alarm whose nextPoll is already past, for example one whose wake-up never
                // fired, is polled now and gets a fresh schedule.
                if (alarm.nextPoll < System.currentTimeMillis()) {
                    manager.cancel(createPendingIntent(context, alarm.id));
                    log("Reset alarm and re-poll " + alarm.profile.domain);
                    scheduleAlarm(context, alarm, false);
                    // TODO: most likely not needed
                    // what if server changes alarm time to sooner date
                    alarmsRepolled = true;
                }
                else if (forceOfflineRestart){
                    // forceOfflineRestart re-arms each future alarm at its stored nextPoll without
                    // polling. The new PendingIntent is created with FLAG_CANCEL_CURRENT.
                    manager.cancel(createPendingIntent(context, alarm.id));
                    log("Reset alarm: " + alarm.profile.domain);
                    // refresh alarm to catchup with new host_id and enabled setting
                    manager.set(AlarmManager.RTC_WAKEUP, alarm.nextPoll,
                            createPendingIntent(context, alarm.id));
                }
            }
        }
        if (alarmsRepolled) {
            saveState(context, alarms);
            startHostService(context, alarms);
        }

        // New accounts come last, after the other passes have been saved, and each one is polled
        // once inside addNewProfiles.
        if (addNewProfiles(context, alarms, newProfiles)) {
            // yes, profiles was added
            saveState(context, alarms);
		    startHostService(context, alarms);
        }
    }

    /*
        Cancels all alarms and unregisters from GCM
     */
    public final void cancelAll(Context context)
	{
        GcmRegistrar gcmRegistrar = new GcmRegistrar();

        // Without Play Services the GCM registration is left as it is, but the alarms below are
        // still cancelled.
        if (!gcmRegistrar.isPlayServicesAvailable(context)) {
            WLog.w("Passivity: No valid Google Play Services APK found.");
        } else {
            gcmRegistrar.unregister(context);
        }

        ArrayList alarms = loadState(context);
        Iterator alarmit = alarms.iterator();
        while (alarmit.hasNext()) {
            PollAlarm alarm = (PollAlarm)alarmit.next();
            // Each alarm takes its host offline and loses its wake-up before it is dropped. The
            // empty list is saved with the current lastAlarmId, so later ids keep counting up.
            cancelAlarm(context, alarm);

            //
            // remove alarm object
            //
            alarmit.remove();
        }

		saveState(context, alarms);
        startHostService(context, alarms);
    }
	
    /*
        We receive poll request from GCM
     */
    public final void onPollRequested(Context context)
    {
        // Polls every stored alarm as a normal attempt, so a failure advances that alarm's
        // backoff, and every alarm gets a new next-poll time.
        ArrayList alarms = loadState(context);
        int updatedProfiles = 0;
        if (alarms != null && !alarms.isEmpty()) {
            for (PollAlarm alarm : (ArrayList<PollAlarm>) alarms) {
                updatedProfiles++;
                scheduleAlarm(context, alarm, false);
            }

            if (updatedProfiles > 0) {
                WLog.v("Passivity: updated " + updatedProfiles + " profiles server requested poll");
                saveState(context, alarms);
                startHostService(context, alarms);
            }
        }
    }

    /*
        Called when network connectivity changes;
        re-polls the profiles whose last poll failed
     */
	public final void onConnectivityChanged(Context context)
	{
        ArrayList alarms = loadState(context);
        int updatedProfiles = 0;
        if (alarms != null && !alarms.isEmpty()) {
            for (PollAlarm alarm : (ArrayList<PollAlarm>) alarms) {
                // Only alarms whose last poll failed are retried, and passing true keeps their
                // error count. Example: an alarm with errors 5 fails again; it stays at 5 and
                // waits index 5, 180 s, again.
                if (alarm.lastError != 0) {
                    updatedProfiles++;
                    scheduleAlarm(context, alarm, true);
                }
            }

            if (updatedProfiles > 0) {
                WLog.v("Passivity: updated " + updatedProfiles + " profiles after connectvity change");
                saveState(context, alarms);
                startHostService(context, alarms);
            }
        }
    }

	/**
	 * Looks up the fired alarm by id in freshly loaded state. An unknown id, such as the -1
	 * default from a missing extra or an alarm removed in the meantime, is logged and ignored
	 * without saving. A found alarm is polled and rescheduled, and then the whole list is saved
	 * and published.
	 */
	public final void onAlarmFired(Context context, int alarmId)
	{
        ArrayList alarms = loadState(context);

        if (alarms == null || alarms.isEmpty()) {
            WLog.v("Passivity: no alarms, alarm not found " + alarmId);
            return;
        }

        PollAlarm foundAlarm = null;
        for (PollAlarm alarm: (ArrayList<PollAlarm>)alarms) {
            if (alarm.id == alarmId) {
                foundAlarm = alarm;
                break;
            }
        }

        if (foundAlarm == null) {
            WLog.v("Passivity: alarm not found " + alarmId);
            return;
        }

        scheduleAlarm(context, foundAlarm, false);
		
		saveState(context, alarms);
        startHostService(context, alarms);
	}
	
}
