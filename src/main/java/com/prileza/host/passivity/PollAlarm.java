/*
 * Holds one account's polling state: its profile, the alarm id that also serves as PendingIntent
 * request code, the next poll time in epoch milliseconds, the consecutive error count, the last
 * result code, and the host fields from the last poll reply. The JSON constructor reads the shape
 * AlarmState.toJson writes and throws on any missing key, which makes parseAlarms skip that entry.
 */
package com.prileza.host.passivity;

import org.json.JSONException;
import org.json.JSONObject;

final class PollAlarm
{
	public ServerProfile profile;
    public int id;
	public long nextPoll;
	public int errors;
	public int lastError;
    public boolean hostEnabled;
    public int hostId;

    public static final String ALARM_ID = "alarmId";
    public static final String JSON_ALARMS = "alarms";
    public static final String JSON_ALARM = "alarm";
    public static final String JSON_ALARMS_JSON = "alarmsJson";
    public static final String JSON_LAST_ALARM_ID = "lastAlarmId";
    public static final String JSON_ID = "id";
    public static final String JSON_NEXT_POLL = "next_poll";
    public static final String JSON_ERRORS = "errors";
    public static final String JSON_LAST_ERROR = "last_error";
    public static final String JSON_HOST_ID = "host_id";

    public PollAlarm()
    {
    }

    public PollAlarm(JSONObject jsonObj) throws JSONException
    {
        profile = new ServerProfile(jsonObj.getJSONObject(ServerProfile.JSON_PROFILE));

        JSONObject jsalarm = jsonObj.getJSONObject(PollAlarm.JSON_ALARM);
        this.id = jsalarm.getInt(JSON_ID);
        this.nextPoll = jsalarm.getLong(JSON_NEXT_POLL);
        this.errors = jsalarm.getInt(JSON_ERRORS);
        this.lastError = jsalarm.getInt(JSON_LAST_ERROR);
        this.hostEnabled = jsalarm.getBoolean(ServerProfile.JSON_HOST_ENABLED);
        this.hostId = jsalarm.getInt(JSON_HOST_ID);
    }
}
