/*
 * Describes one server account to poll: display name, credentials, server url and polling
 * interval. Profiles come from the XML config through loadFromConfig, travel between components as
 * JSON strings through toJsonStrings and fromJsonStrings, and are embedded in stored alarms
 * through toJson. matchesAccount defines account identity by user, domain and url, so name,
 * password and interval can change while the same alarm is kept.
 */
package com.prileza.host.passivity;

import android.text.TextUtils;

import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.XmlTagInstance;
import com.prileza.utils.common.WLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class ServerProfile
{
	public String name;
	public String user;
	public String domain;
	public String password;
	public String url;
	public int pollingInterval;

    public static final String JSON_PROFILES = "profiles";
    public static final String JSON_PROFILE = "profile";
    public static final String JSON_NAME = "name";
    public static final String JSON_USER = "user";
    public static final String JSON_DOMAIN = "domain";
    public static final String JSON_PASSWORD = "password";
    public static final String JSON_URL = "url";
    public static final String JSON_POLLING = "polling_interval";

    // keys of the poll result
    public static final String JSON_RESULT = "result";
    public static final String JSON_HOST_ENABLED = "host_enabled";
    /**
     * Same key text as PollAlarm.JSON_HOST_ID; the poll reply and the stored alarm use the same
     * key name.
     */
    public static final String JSON_HOST_ID = "host_id";

    public ServerProfile(String name, String user, String domain,
                         String password, String url, int pollinterval)
    {
        this.name = name;
        this.user = user;
        this.domain = domain;
        this.password = password;
        this.url = url;
        this.pollingInterval = pollinterval;
    }

    /**
     * Every key is required; a missing one throws JSONException, which callers catch for each
     * entry.
     */
    public ServerProfile(JSONObject json) throws JSONException
    {
        this.name = json.getString(JSON_NAME);
        this.user = json.getString(JSON_USER);
        this.domain = json.getString(JSON_DOMAIN);
        this.password = json.getString(JSON_PASSWORD);
        this.url = json.getString(JSON_URL);
        this.pollingInterval = json.getInt(JSON_POLLING);
    }

    /**
     * Keeps, in config order, only connections that are enabled, have the PROFILE_WEBCONNECT id
     * and use push notifications, and whose url, user, domain and password are all non-empty. The
     * name may be empty.
     */
    public static ArrayList loadFromConfig(XmlConfigHost config)
    {
        ArrayList profiles = new ArrayList();
        config.GetNumConnections();
        for (int i = 0; i < config.GetNumConnections(); i++)
        {
            XmlTagInstance instance = config.GetConnection(i);
            if (!instance.getEnabledAttr() || instance.getId() != XmlConfigHost.PROFILE_WEBCONNECT)
                continue;

            ServerProfile profile = null;

            // only connections using push notifications are polled
            if (instance.getUsePushNotifications()) {
                String name = instance.getNameAttr();
                String url = instance.getUrlAttr();
                String user = instance.getAccountAttr();
                String domain = instance.getDomainAttr();
                String password = instance.getPasswordAttr();
                int polling = instance.getPollIntervalAttr();

                // url, user, domain and password are required
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(user) ||
                        TextUtils.isEmpty(domain) || TextUtils.isEmpty(password)) {
                    profile = null;
                } else {
                    profile = new ServerProfile(name, user, domain, password, url, polling);
                }
            }

            if (profile != null)
            {
                profiles.add(profile);
            }
        }

        return profiles;
    }

    /**
     * Serializes each profile, password included, to a JSON string for an intent's string-list
     * extra. A profile that fails is logged and left out, so the result can be shorter than the
     * input.
     */
    public static ArrayList toJsonStrings(ArrayList profiles)
    {
        ArrayList res = new ArrayList();
        for (ServerProfile prof: (ArrayList<ServerProfile>)profiles) {
            try {
                JSONObject json = prof.toJson();
                res.add(json.toString());
            } catch (JSONException e) {
                WLog.v("Passivity: profile to json failed " + e.getMessage());
            }
        }
        return res;
    }

    /**
     * Reverses toJsonStrings. A malformed string is logged and skipped, so the result can be
     * shorter than the input.
     */
    public static ArrayList fromJsonStrings(ArrayList json_profiles)
    {
        ArrayList res = new ArrayList();
        for (String json: (ArrayList<String>)json_profiles) {
            try {
                JSONObject jobj = new JSONObject(json);
                ServerProfile prof = new ServerProfile(jobj);
                res.add(prof);
            } catch (JSONException e) {
                WLog.v("Passivity: profile from json failed " + e.getMessage());
            }
        }
        return res;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(JSON_NAME, this.name);
        json.put(JSON_USER, this.user);
        json.put(JSON_DOMAIN, this.domain);
        json.put(JSON_PASSWORD, this.password);
        json.put(JSON_URL, this.url);
        json.put(JSON_POLLING, this.pollingInterval);
        return json;
    }
	
	/**
	 * Password, name and interval are not compared, so a password change still counts as the same
	 * account. TextUtils.equals treats two nulls as equal.
	 */
	public final boolean matchesAccount(ServerProfile profile)
	{
        return TextUtils.equals(this.user, profile.user) &&
                TextUtils.equals(this.domain, profile.domain) &&
                TextUtils.equals(this.url, profile.url);
	}

    /**
     * The password is masked, so cancelAlarm can log the whole profile.
     */
    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder(100);
        return builder.append("[Username: ").append(this.user)
                .append(", Domain: ").append(this.domain)
                .append(", Password: *******")
                .append(", Url: ").append(this.url)
                .append(", PollingInterval: ").append(this.pollingInterval)
                .append("]").toString();
    }
	
}
