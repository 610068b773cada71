/*
 * Collects host state reported from elsewhere (app status, network address, running communication
 * profiles, cloud profiles and passive profiles) and republishes it as four broadcasts, all sent
 * with the same receiver permission, for the main view to display. Each public setter stores its
 * input and sends the broadcasts its change affects, while sendAllBroadcasts resends all four.
 * Enabled cloud profile names read from configuration at status 1 form a pending list.
 * addCloudProfile and setPassiveProfiles remove names from it, and initialization is reported
 * complete only once that list is empty and every profile has reached an accepted state.
 */
package com.prileza.host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netop.host.v10.R;
import com.prileza.host.passivity.ProfileEntry;
import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.XmlTagInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public final class MainViewBroadcaster {
    
    @SuppressWarnings("rawtypes")
    private LinkedList runningProfiles;
    @SuppressWarnings("rawtypes")
    private LinkedList cloudProfileNames;
    @SuppressWarnings("rawtypes")
    private HashMap cloudProfileMap;
    @SuppressWarnings("rawtypes")
    private ArrayList passiveProfiles;
    private Context context;
    private int appStatus;
    private long appLastRestart;
    /**
     * Read from configuration only for status 0 or 1, so other statuses rebroadcast the last value
     * read.
     */
    private int exitOnIdleSeconds = 0;
    private String ip;
    private String hostname;
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public MainViewBroadcaster(Context context) {
        this.context = context;
        runningProfiles = new LinkedList();
        cloudProfileMap = new HashMap();
        passiveProfiles = new ArrayList();
        cloudProfileNames = new LinkedList();  
    }  
    
   
    /**
     * A zero error picks text by status, and a non-zero error picks text by error alone, ignoring
     * status. For example error 407 gives the authentication text, error 500 falls to default and
     * is formatted into the generic error text, and error 0 with status 2 gives an empty string
     * because no status branch matches.
     */
    @SuppressWarnings({ "rawtypes", "boxing" })
    private String getCloudMessage(int status, int error) {
        String message = "";
        
        switch (error)  {
        case 0:      
            if ( status == 0 ) {
                message = context.getString(R.string.my_cloud_connecting);
            } else if ( status == 3 ) {
                message = context.getString(R.string.my_cloud_online);
            } else if ( status == 9) { 
                message = context.getString(R.string.my_cloud_disabled);
            }
            break;            
            
        case 14002: 
            message = context.getString(R.string.my_cloud_server_not_found_error);
            break;            
        
        case 401: 
        case 407: 
            message = context.getString(R.string.my_cloud_auth_error);
            break;            
            
        case 14005: 
            message = context.getString(R.string.my_cloud_connection_error);
            break;
    
        case 14004:
            message = context.getString(R.string.my_cloud_no_route_error);
            break;
            
        case 14003:
            message = context.getString(R.string.my_cloud_ssl_error);
            break;            
        
        case 602:
            message = context.getString(R.string.my_cloud_gcm_regid_error);
            break;
            
        case 12005:
            message = context.getString(R.string.my_cloud_init_error);
            break;

        default:
            message = context.getString(R.string.my_cloud_error, error);
            break;
        }
        
        return message;
    }
    
    /**
     * Removes the first matching name only, found by equals, so a name pushed twice leaves one
     * copy; an unknown name is ignored.
     */
    @SuppressWarnings({ "rawtypes", "boxing" })
    private void removeCloudProfileName(String profile) {
        
        new StringBuilder("markCloudProfile name = ").append(profile).append(", list = ").append(cloudProfileNames);
        
        int ind = cloudProfileNames.indexOf(profile);
        
        if ( ind != -1 ) {
            cloudProfileNames.remove(ind);
        }
    }
    
    /**
     * The leading space lets the result be appended directly after the online text; the config
     * object is destroyed in finally even if reading throws.
     */
    private String getWakeupText() {
        XmlConfigHost config =  null;
        try {
            config = new XmlConfigHost();
            boolean isWakeup = config.GetAllowPassiveMode();
            
            return isWakeup ?  " " + context.getString(R.string.my_cloud_gcm_wakeup_on) : 
                    " " +  context.getString(R.string.my_cloud_gcm_wakeup_off);
        } 
        finally {
            if(config != null) {
                config.destroy(); 
            }
        }
    }
    
    /**
     * Same open, read and destroy pattern as getWakeupText.
     */
    private static int readExitIdleWait() {
        XmlConfigHost config =  null;
        try {
            config = new XmlConfigHost();
            return config.GetExitIdleWait();
        } 
        finally {
            if(config != null) {
                config.destroy(); 
            }
        }
    }
    
    /**
     * Extras are set only for non-null values, so a receiver sees a missing key rather than a
     * null.
     */
    private void sendNetworkBroadcast() {
            Intent broadcast = new Intent("com.prileza.host.ACTION_MAINVIEW_NETWORK");
            Bundle bundle = new Bundle();
            if (ip != null) {
                bundle.putString("ip", ip);
            }
            if (hostname != null) {
                bundle.putString("hostname", hostname);
            }
            broadcast.putExtras(bundle);
            context.sendBroadcast(broadcast, "com.netop.host.DYNAMIC_BROADCASTS");
    }
    
    /**
     * Status, restart time and idle wait always travel together, so exitOnIdleSeconds is resent
     * with every status change.
     */
    private void sendStatusBroadcast() {
            Intent broadcast = new Intent("com.prileza.host.ACTION_MAINVIEW_STATUS");
            Bundle bundle = new Bundle();
            bundle.putInt("dwAppStatus", appStatus);
            bundle.putLong("dwAppLastRestart", appLastRestart);
            bundle.putInt("exitOnIdleSeconds", exitOnIdleSeconds);
            broadcast.putExtras(bundle);

            context.sendBroadcast(broadcast, "com.netop.host.DYNAMIC_BROADCASTS");
    }
    
    /**
     * True as soon as one cloud profile has status 1, 3 or 9, or one passive profile is disabled
     * with error 0; an empty map and list give false early.
     */
    @SuppressWarnings("rawtypes")
    private boolean hasConnectedCloudProfile() {
        
        new StringBuilder("hasConnectedCloudProfile\n\tmCloudProfMap.size() = ").append(cloudProfileMap.size())
        .append(", mPassiveProfiles.size() = ").append(passiveProfiles.size());
        
        if (cloudProfileMap.size() == 0 && passiveProfiles.size() == 0) {
            return false;
        }
        
        Collection values = cloudProfileMap.values();
        
        Iterator it = values.iterator();
        
        while ( it.hasNext() ) {
            
            CloudProfileInfo info = (CloudProfileInfo )it.next();
            
            new StringBuilder("hasConnectedCloudProfile cloud profile status = ").
            append(info.status == 3 || 
                    info.status == 1);
            
            if ( info.status == 3 || 
                 info.status == 1 || 
                 info.status == 9 ) {
                return true;
            }
        }
        
        Iterator it1 = passiveProfiles.iterator();
        while ( it1.hasNext() ) {
            ProfileEntry pe = (ProfileEntry)it1.next();
            new StringBuilder("hasConnectedCloudProfile passive profile connected = ")
            .append(pe.disabled && pe.error == 0 );
            if (pe.disabled && pe.error == 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Pending configured names make it false, and with none pending and no profiles it is true.
     * Otherwise every cloud profile must have status 1, 2, 3 or 9 or be disabled, and every
     * passive profile must be disabled with a non-zero error. For example one cloud profile at
     * status 0 keeps it false, while an empty passive list leaves allPassiveConnected true so
     * cloud profiles alone decide.
     */
    @SuppressWarnings("rawtypes")
    private boolean isCloudProfilesInitializationCompleted() {
        
        new StringBuilder("isCloudProfilesInitializationCompleted ").
        append("\n\tmCloudProfMap.size() = ").append(cloudProfileMap.size()).
        append("\n\tmPassiveProfiles.size() = ").append(passiveProfiles.size()).
        append("\n\tcloudProfilesList.size() = ").append(cloudProfileNames.size());
        
        if (cloudProfileNames.size() != 0) {
            return false;
        }
        
        if (cloudProfileMap.size() == 0 && passiveProfiles.size() == 0) {
            return true;
        }
        
        boolean allCloudConnected = true;
        boolean allPassiveConnected = true;
        
        Collection values = cloudProfileMap.values();
        
        Iterator it = values.iterator();
        
        while ( it.hasNext() ) {
            
            CloudProfileInfo info = (CloudProfileInfo )it.next();
            
            new StringBuilder("isCloudProfilesInitializationCompleted, ").append(info);
            
            // Once one profile fails the test, the rest are not examined.
            if (allCloudConnected) {
                allCloudConnected = allCloudConnected && 
                        (
                            info.status == 1 
                            || info.status == 3 
                            || info.status == 2
                            || info.status == 9
                            || info.disabled
                        );                               
            }
        }
        
        Iterator it1 = passiveProfiles.iterator();
        
        while (it1.hasNext() ) {
            ProfileEntry pe = (ProfileEntry)it1.next();
            if (allPassiveConnected) {
                allPassiveConnected = allPassiveConnected && pe.disabled && pe.error != 0;
            }
        }
        
        if (allPassiveConnected && allCloudConnected) {
            return true;
        }
        
        return false;
    }
        
    /**
     * Builds one text line per profile, cloud profiles first in the map's iteration order and then
     * passive profiles in list order, and sends it with two summary flags computed from the same
     * state.
     */
    @SuppressWarnings("rawtypes")
    private void sendCloudProfInfo() {
            
            new StringBuilder("sendCloudProfInfo map.size() = ").append(cloudProfileMap.size());

            Intent broadcast = new Intent("com.prileza.host.ACTION_MAINVIEW_CLOUD_PROFILE");
            Bundle bundle = new Bundle();
            StringBuilder profileInfo = new StringBuilder(""); // Localized, status message.
            
            Collection values = cloudProfileMap.values();
            
            new StringBuilder("sendCloudProfInfo map.values() = ").append(values);
            
            Iterator it = values.iterator();
            
            while ( it.hasNext() ) {
                
                CloudProfileInfo info = (CloudProfileInfo )it.next();
                
                new StringBuilder("sendCloudProfInfo CloudProfInfo info = ").append(info);
                // A period after the quoted name marks a disabled cloud profile.
                String s = info.disabled ? "." : "";
                profileInfo.append(context.getString(R.string.brand_cm_profile_name)).append(": \"").append(info.displayName).append("\"").append(s).append(" ").append(info.statusText).append("\n");
            }
            
            Iterator it1 = passiveProfiles.iterator();
            
            while ( it1.hasNext() ) {
                
                ProfileEntry info = (ProfileEntry)it1.next();
                
                new StringBuilder("sendCloudProfInfo PassiveProfileInfo info = ").append(info);
                // For passive profiles the period appears instead when the profile is not disabled
                // and has no error.
                String s = !info.disabled && info.error == 0 ? "." : ""; 
                profileInfo.append(context.getString(R.string.brand_cm_passive_profile_name)).append(": \"").append(info.domain).
                    append("\"").append(s).append(" ");
                
                // With no error, the disabled flag selects online text plus wakeup state,
                // otherwise disabled text; with an error, the status argument has no effect
                // because getCloudMessage then chooses by error alone.
                if (info.error == 0) {
                    profileInfo.append(info.disabled ? context.getString(R.string.my_cloud_online) + getWakeupText(): 
                        context.getString(R.string.my_cloud_disabled));
                } else {
                    profileInfo.append(getCloudMessage(3, info.error));
                }
                
                profileInfo.append("\n");
            }
            
            bundle.putString("cloudProfiles", profileInfo.toString());
            bundle.putBoolean("hasConnectedProfile", hasConnectedCloudProfile());
            bundle.putBoolean("initializationCompleted", isCloudProfilesInitializationCompleted());
            
            broadcast.putExtras(bundle);
            context.sendBroadcast(broadcast, "com.netop.host.DYNAMIC_BROADCASTS");
    }
        
    /**
     * Joins profiles into one comma-separated line; A with 2 connections and B with 0 give "A (2),
     * B", and an empty list sends an empty string.
     */
    @SuppressWarnings({ "rawtypes", "boxing" })
    private void sendRunningProfiles() {
            Intent broadcast = new Intent("com.prileza.host.ACTION_MAINVIEW_COMM_PROFILE");
            Bundle bundle = new Bundle();
            String profilesText = "";
            
            for (ListIterator iter = runningProfiles.listIterator(); iter.hasNext();) {
                    RunningProfileInfo runningProfile = (RunningProfileInfo) iter.next();
                    
                    if (runningProfile.connectionCount > 0) {
                        profilesText += String.format("%s (%d)", runningProfile.profileName, runningProfile.connectionCount);
                    }
                    else {
                        profilesText += runningProfile.profileName;
                    }
                    
                    if (iter.hasNext()) {
                        profilesText += ", ";
                    }
            }
            bundle.putString("runningProfiles", profilesText);
            
            broadcast.putExtras(bundle);
            context.sendBroadcast(broadcast, "com.netop.host.DYNAMIC_BROADCASTS");
    }
    
    public final void sendAllBroadcasts() {
        sendStatusBroadcast();
        sendNetworkBroadcast();
        sendRunningProfiles();
        sendCloudProfInfo();
    }
    
    /**
     * The status broadcast goes out before the pending names are rebuilt and before any clearing
     * below.
     */
    @SuppressWarnings({ "rawtypes", "boxing" })
    public final void setAppStatus(int dwAppStatus, long lastRestart) {
        appStatus = dwAppStatus;
        appLastRestart = lastRestart;

        switch (dwAppStatus) {
        case 0:
        case 1:
            exitOnIdleSeconds = readExitIdleWait();
            break;
        default: break;
        }

        sendStatusBroadcast();
        
        if (dwAppStatus == 1) { // Build profile names list from config XML.
            XmlConfigHost config =  new XmlConfigHost();
            int n = config.GetNumConnections();
            
            
            // Clearing first makes each status 1 report rebuild the pending list rather than add
            // to it.
            cloudProfileNames.clear();
            
            for (int i = 0; i < n; i++) {
                XmlTagInstance tag = config.GetConnection(i);
                
                if(tag.getId() != XmlTagInstance.TAG_PROFILE_CLOUD) {
                    continue;
                }
                
                if ( !tag.getEnabledAttr() ) {
                    continue;
                }
                
                String name = tag.getNameAttr();
                // push adds at the head, so names end up in reverse configuration order; only
                // membership and size are used later.
                cloudProfileNames.push(name);
            }
            config.destroy();
        }
        
        // Statuses 0 and 4097 or above clear running and cloud profiles and broadcast the empty
        // lists; passive profiles and pending names are kept.
        if (dwAppStatus >= 4097 || dwAppStatus == 0) {
                runningProfiles.clear();
                sendRunningProfiles();
                cloudProfileMap.clear();
                sendCloudProfInfo();
        }
    }
    
    /**
     * Appends without looking for an entry of the same name, so repeated calls list that name
     * again.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public final void addRunningProfile(String profileName, int connCount) {
            runningProfiles.add(new RunningProfileInfo(profileName, connCount));
            sendRunningProfiles();
    }
    
    /**
     * Reports for keys never added through addCloudProfile are dropped with no broadcast.
     */
    @SuppressWarnings({ "rawtypes", "boxing" })
    public final void onCloudProfileStatusChange(String key, int status, int error) {
        
        new StringBuilder("onCloudProfileStatusChange, mCloudProfMap = ").
        append(cloudProfileMap);
        
        if ( cloudProfileMap.containsKey(key) ) {            
            CloudProfileInfo info = (CloudProfileInfo)cloudProfileMap.get(key);
            info.statusText = getCloudMessage(status, error);
            info.status = status;
            // Recomputed on each report: true only for status 9 with error 0, so any later status
            // clears it.
            info.disabled = error == 0 && status == 9;
            sendCloudProfInfo();
        }
    }
    
    public final void setHostAddress(String ip, String hostname) {
        
        this.ip = ip;
        this.hostname = hostname;
        
        sendNetworkBroadcast();
    }
    
    /**
     * Replaces any earlier entry for the same name, resetting it to the initializing text, and
     * removes the name from the pending list before broadcasting.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public final void addCloudProfile(String name, String address, String displayName) {
        cloudProfileMap.put(name, new CloudProfileInfo(name, address, displayName));
        removeCloudProfileName(name);
        sendCloudProfInfo();
    }
    
    /**
     * Each passive profile's name leaves the pending cloud names, so a configured name that
     * arrives as passive no longer blocks initialization.
     */
    @SuppressWarnings({ "rawtypes" })
    public final void setPassiveProfiles(ArrayList profiles) {
        passiveProfiles = profiles;
        
        Iterator it = profiles.iterator();
        while ( it.hasNext() ) {
            ProfileEntry pf = (ProfileEntry)it.next();
            removeCloudProfileName(pf.name);
        }
        
        sendCloudProfInfo();
    }
}
