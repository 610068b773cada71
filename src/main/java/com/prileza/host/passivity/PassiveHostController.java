/*
 * Decides whether the passive wake-up service should run, then sends it either an update-profiles
 * command with JSON profile strings or a cancel-all command. Each decision reads a fresh
 * XmlConfigHost, checks the allow-passive-mode flag and the stored profiles, and destroys the
 * config in a finally block. onServiceAlive, onAllowPassiveModeChanged and onMyCloudProfileChanged
 * act only while the status stored by onSessionStatus is 0. When branding disables push
 * notifications, applyConfig sends the stop command and the other methods send no command.
 */
package com.prileza.host.passivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.netop.host.v10.R;
import com.prileza.host.Branding;
import com.prileza.host.HostApplication;
import com.prileza.host.config.ProgramOptionsSettings;
import com.prileza.utils.XmlConfigHost;

import java.util.ArrayList;

public final class PassiveHostController
{
    /**
     * Last value given to onSessionStatus; it starts at 0, which lets the change callbacks act.
     */
    private int sessionStatus;
    private Context context;
    /**
     * Filled by addProfile and sent by startPassiveProfiles; it is null until initProfiles creates
     * it.
     */
    private ArrayList profiles;

    public PassiveHostController(Context context)
    {
        sessionStatus = 0;
        profiles = null;
    	this.context = context;
    }

    /**
     * With useTransition the restartAlarms extra is set to true; otherwise it is left out
     * entirely.
     */
    private void startPassiveService(ArrayList profiles, boolean useTransition)
    {
        Intent intent = new Intent(context, PassiveHost.class);
        intent.putExtra(PassiveHost.EXTRA_COMMAND, PassiveHost.CMD_UPDATE_PROFILES);
        intent.putStringArrayListExtra(ServerProfile.JSON_PROFILES, ServerProfile.toJsonStrings(profiles));
        if (useTransition)
        {
            intent.putExtra("restartAlarms", true);
        }
        PassiveHost.sendCommand(context, intent);
    }
    
    private void sendStopCommand()
    {
        Intent intent = new Intent(context, PassiveHost.class);
        intent.putExtra(PassiveHost.EXTRA_COMMAND, PassiveHost.CMD_CANCEL_ALL);
        PassiveHost.sendCommand(context, intent);
    }

    /**
     * Worked case: passive mode is allowed and two profiles are stored, but Play Services returns
     * an error code. The flag is switched off and saved, a notice is posted that opens program
     * options with that code, and the service is stopped. If Play Services is available, the
     * notice is cancelled and both profiles are sent.
     */
    private void applyConfig(boolean useTransition)
    {
        if (!Branding.isPushNotificationEnabled())
        {
            sendStopCommand();
            return;
        }
        XmlConfigHost xmlConfig = null;
        try
        {
            xmlConfig = new XmlConfigHost();
            ArrayList profiles = ServerProfile.loadFromConfig(xmlConfig);
            if (xmlConfig.GetAllowPassiveMode() && !profiles.isEmpty())
            {
                int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
                if (errorCode != ConnectionResult.SUCCESS)
                {
                    // Once false is saved, later checks in this class take their stop or no-op
                    // branches until the flag is set again.
                    xmlConfig.SetAllowPassiveMode(false);
                    xmlConfig.SaveConfig();
                    Notification notification = new Notification(R.drawable.ic_notification_service_error,
                            this.context.getString(R.string.wakeup_disabled_notification_summary),
                            System.currentTimeMillis());
                    // Auto-cancel removes the notice once the user taps it.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            context,
                            0,
                            ProgramOptionsSettings.createIntent(context, errorCode),
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    // The notice is posted under id 13936, the same id the success path cancels,
                    // so a later successful check removes it.
                    notification.setLatestEventInfo(this.context, context.getString(R.string.brand_product_name),
                            context.getString(R.string.wakeup_disabled_notification_summary), contentIntent);
                    ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(13936, notification);
                    sendStopCommand();
                    return;
                }
                ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(13936);
                startPassiveService(profiles, useTransition);
            }
            else
            {
                sendStopCommand();
            }
        }
        finally
        {
            // The finally block also runs on the early returns, so the config is released whenever
            // one was created.
            if (xmlConfig != null) xmlConfig.destroy();
        }
    }

    /**
     * When branding disables push, this returns false without creating a config; otherwise the
     * finally block destroys the config after the flag is read.
     */
    public static boolean isPassiveModeAllowed()
    {
        XmlConfigHost xmlConfig = null;
        if (Branding.isPushNotificationEnabled())
        {
            try
            {
                xmlConfig = new XmlConfigHost();
                return xmlConfig.GetAllowPassiveMode();
            }
            finally
            {
                if (xmlConfig != null)
                    xmlConfig.destroy();
            }
        }
        return false;
    }

    /**
     * Ignores the allow-passive-mode flag; it only reports whether the config yields at least one
     * profile.
     */
    public static boolean hasPassiveProfiles()
    {
        XmlConfigHost xmlConfig = null;
        if (Branding.isPushNotificationEnabled())
        {
            try
            {
                xmlConfig = new XmlConfigHost();
                return !ServerProfile.loadFromConfig(xmlConfig).isEmpty();
            }
            finally
            {
                if (xmlConfig != null)
                    xmlConfig.destroy();
            }
        }
        return false;
    }

    /**
     * The APK-change result for the PassiveHost class name becomes useTransition, which decides
     * whether alarms are asked to restart.
     */
    public final void onServiceAlive()
    {
        if (sessionStatus == 0)
        {
            PassiveHost.log("PassiveHost: on service alive");
            applyConfig(HostApplication.hasApkChanged("com.prileza.host.passivity.PassiveHost", context));
        }
    }

    /**
     * The status is stored before the branding check, so the change callbacks see it even when
     * push is disabled. If passive mode is off and the status is 4099 or above, the service is
     * stopped. If passive mode is on and the status is 0, the service is started, or stopped when
     * there are no profiles. Every other combination sends nothing.
     */
    public final void onSessionStatus(int sessionStatus)
    {
        this.sessionStatus = sessionStatus;
        if (Branding.isPushNotificationEnabled())
        {
            PassiveHost.log("PassiveHost: on session status :" + sessionStatus);
            XmlConfigHost xmlConfig = null;
            try
            {
                xmlConfig = new XmlConfigHost();
                ArrayList profiles = ServerProfile.loadFromConfig(xmlConfig);
                boolean useWakeup = xmlConfig.GetAllowPassiveMode();
                if (!useWakeup && sessionStatus >= 4099)
                {
                    sendStopCommand();
                }
                else if (useWakeup && sessionStatus == 0)
                {
                    if (!profiles.isEmpty())
                    {
                        startPassiveService(profiles, false);
                    }
                    else
                    {
                        sendStopCommand();
                    }
                }
            }
            finally
            {
                if (xmlConfig != null) xmlConfig.destroy();
            }
        }
    }

    /**
     * Requires initProfiles first, because the list is null until then.
     */
    public final void addProfile(String name, String user, String domain, String password, String url, int pollingInterval)
    {
        profiles.add(new ServerProfile(name, user, domain, password, url, pollingInterval));
    }

    /**
     * Always asks for an alarm restart; the callbacks pass false or the APK-change result instead.
     */
    public final void refreshConfig()
    {
        applyConfig(true);
    }

    public final boolean isPlayServicesAvailable()
    {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Any profiles added earlier are discarded.
     */
    public final void initProfiles()
    {
        profiles = new ArrayList();
    }

    /**
     * Sends the profiles gathered through addProfile rather than the stored ones, ignoring the
     * allow flag and the session status; an empty list sends the stop command.
     */
    public final void startPassiveProfiles()
    {
        ArrayList profiles = this.profiles;
        if (Branding.isPushNotificationEnabled())
        {
            if (!profiles.isEmpty())
            {
                PassiveHost.log("PassiveHost: Host passive profiles: ");
                for (int i = 0; i < profiles.size(); i++)
                {
                    PassiveHost.log("  > " + i + ": " + ((ServerProfile)profiles.get(i)).toString());
                }
                startPassiveService(profiles, false);
            }
            else
            {
                PassiveHost.log("PassiveHost: no passive profiles in Host");
                sendStopCommand();
            }
        }
    }

    /**
     * Unlike onMyCloudProfileChanged, a disabled flag here sends the stop command.
     */
    public final void onAllowPassiveModeChanged()
    {
        PassiveHost.log("PassiveHost: on allow passive mode changed");
        if (Branding.isPushNotificationEnabled() && sessionStatus == 0)
        {
            XmlConfigHost xmlConfig = null;
            try
            {
                xmlConfig = new XmlConfigHost();
                boolean allowPassiveMode = xmlConfig.GetAllowPassiveMode();
                ArrayList profiles = ServerProfile.loadFromConfig(xmlConfig);
                if (allowPassiveMode)
                {
                    if (profiles.isEmpty())
                    {
                        sendStopCommand();
                    }
                    else
                    {
                        startPassiveService(profiles, false);
                    }
                }
                else if (!allowPassiveMode)
                {
                    sendStopCommand();
                }
            }
            finally
            {
                if (xmlConfig != null) xmlConfig.destroy();
            }
        }
    }

    /**
     * If passive mode is off, nothing is sent at all.
     */
    public final void onMyCloudProfileChanged()
    {
        PassiveHost.log("PassiveHost: on mycloud profile changed");
        if (Branding.isPushNotificationEnabled() && sessionStatus == 0)
        {
            XmlConfigHost xmlConfig = null;
            try
            {
                xmlConfig = new XmlConfigHost();
                if (xmlConfig.GetAllowPassiveMode())
                {
                    ArrayList profiles = ServerProfile.loadFromConfig(xmlConfig);
                    if (profiles.isEmpty())
                    {
                        sendStopCommand();
                    }
                    else
                    {
                        startPassiveService(profiles, false);
                    }
                }
            }
            finally
            {
                if (xmlConfig != null) xmlConfig.destroy();
            }
        }
    }
}
