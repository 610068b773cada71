/*
 * Displays the host service's state on the home screen: status text, network addresses, host name,
 * running profiles, cloud profiles, an exit-on-idle notice and a cloud banner widget. On connect
 * it sends message code 12 to the service messenger, then fills its views from four kinds of
 * broadcast received only while resumed. The status broadcast stores currentStatus, which the
 * cloud-profile broadcast reads to decide whether the banner is hidden or shown, so the banner
 * follows the latest status seen. A static reference to the live instance lets
 * dismissProfileWidgets reach the banner from outside, and the parent activity is cast to Host for
 * menu key handling.
 */
package com.prileza.host;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.host.widgets.MyCloudBanner;
import com.prileza.utils.common.WLog;

public class MainView extends Activity implements ServiceListener {

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, dismissProfileWidgets does
     * nothing.
     */
    private static MainView instance = null;
    private TextView statusText;
    private TextView statusDescription;
    private TextView hostName;
    private TextView netInfo;
    private TextView profileInfo;
    private TextView cloudProfileInfo;
    private TextView exitOnIdleInfo;

    private MyCloudBanner profileWidget;

    /**
     * Last dwAppStatus from a status broadcast; it is 0 until one arrives, which keeps the banner
     * from being shown.
     */
    private int currentStatus = 0;

    // Link to the host service
    ServiceLink serviceLink = null;

    /**
     * Hides this screen's banner and then dismisses every banner through MyCloudBanner.dismiss;
     * with no live MainView neither step runs.
     */
    public static void dismissProfileWidgets(){

        if (instance != null) {
            //hide only the profile widget
            instance.profileWidget.hide();

            //but make sure that all the nudge message widgets are dismissed
            MyCloudBanner.dismiss(false, false);
        }
    }

    @Override
    public final void onConnected() {
        try {
            Message msg = Message.obtain(null, 12);
            // Unlike License, a missing messenger or a dead link is only logged here, and the
            // screen stays open.
            if( this.serviceLink.getMessenger() == null) {
                WLog.v("MainView: cannot resume without service");
            }
            else {
                this.serviceLink.getMessenger().send(msg);
            }
        } catch (RemoteException e) {
            WLog.v("MainView: link dead", e);
        }
    }

    @Override
    public final void onBroadcast(String action, Bundle data) {

        if( action.equals("com.prileza.host.ACTION_MAINVIEW_STATUS") ) {		
            int dwAppStatus = data.getInt("dwAppStatus");
            long dwAppLastRestart = data.getLong("dwAppLastRestart");
            int stringId;
            currentStatus = dwAppStatus;
            // Maps status codes to labels: 0 stopped, 1 and 2 opening, 3 running, 4 connected,
            // 4097 to 4099 closing, 4100 and 4101 closed; any other code, such as 5, shows the
            // stopped label.
            switch( dwAppStatus ) {
                case 0: stringId = R.string.mainView_state_stopped;break;
                case 1:
                case 2: stringId = R.string.mainView_state_opening;break;
                case 3: stringId = R.string.mainView_state_running;break;
                case 4: stringId = R.string.mainView_state_connected;break;

                case 4097:
                case 4098:
                case 4099: stringId = R.string.mainView_state_closing;break;

                case 4100:
                case 4101: stringId = R.string.mainView_state_closed;break;

                default: stringId = R.string.mainView_state_stopped;
            };

            /*
             * check whether we need to reset the "dismissed till restart" option of the widget
             */
            SharedPreferences appPrefs=PreferenceManager.getDefaultSharedPreferences( HostApplication.getAppContext() );
            // Reads 0 when the preference has never been written.
            long dismissedTillRestart = appPrefs.getLong("add_to_mycloud_block_dismissed_till_restart", 0);

            //changes only on Host restart
            if((dismissedTillRestart - dwAppLastRestart) < 1 ){

                // Runs when the stored value is not greater than the last restart time. Stored
                // 1000 with restart 1500 gives -500, so the value is reset to 0; stored 2000 with
                // restart 1500 gives 500, so it is kept. A stored 0 with a positive restart time
                // is rewritten to 0 on every status broadcast.
                SharedPreferences.Editor edit = appPrefs.edit();
                edit.putLong("add_to_mycloud_block_dismissed_till_restart", 0);
                // commit writes synchronously, so the reset is stored before the handler goes on.
                edit.commit();
            }

            /*
             * show the status description only when the host is stopped or closed
             */
            if(
                    dwAppStatus == 4100 ||
                    dwAppStatus == 4101 ||
                    dwAppStatus == 0
                ) {

                // Reached only for 0, 4100 and 4101; an unmapped code such as 5 shows the stopped
                // label but hides the description.
                statusDescription.setVisibility(View.VISIBLE);
            } 
            else{
                statusDescription.setVisibility(View.GONE);
            }

            String status = String.format( this.getString(R.string.mainView_state_format) , this.getString(stringId) );
            statusText.setText(status);

            // A missing key reads as 0 and hides the notice, and so does any negative value.
            int exitOnIdleSeconds = data.getInt( "exitOnIdleSeconds", 0 );
            if( exitOnIdleSeconds > 0 ) {
                exitOnIdleInfo.setText(String.format( this.getString(R.string.mainView_exit_on_idle_label), exitOnIdleSeconds ));
                exitOnIdleInfo.setVisibility(View.VISIBLE);
            }
            else {
                exitOnIdleInfo.setVisibility(View.GONE);
            }
        }
        else if( action.equals("com.prileza.host.ACTION_MAINVIEW_NETWORK") ) {		
            String ipinfo = data.getString("ip");
            // The label and a line break are written first; a null ip then replaces the whole text
            // with a single line break, which drops the label.
            netInfo.setText(this.getString(R.string.mainView_ip_addresses_label) + "\n");
            if( ipinfo != null ) {
                netInfo.append(ipinfo);
            }
            else {
                netInfo.setText("\n");
            }


            String hostnameinfo = data.getString("hostname");
            if( hostnameinfo != null ) {
                hostName.setText("\n" + this.getString(R.string.mainView_hostname_label) + " "+ hostnameinfo + "\n");
            }else{
                hostName.setText("\n");
            }

            // The host id line uses the device model and is appended after either hostname branch,
            // so it always appears.
            hostName.append(this.getString(R.string.mainView_hostid_label) + " " + Build.MODEL + "\n");


        }
        else if( action.equals("com.prileza.host.ACTION_MAINVIEW_COMM_PROFILE") ) {		
            String profileinfo = data.getString("runningProfiles");
            // TextUtils.isEmpty treats both null and an empty string as no profiles, which hides
            // the line.
            if( TextUtils.isEmpty(profileinfo) ) {
                profileInfo.setText("");
                profileInfo.setVisibility(View.GONE);
            }
            else {
                profileInfo.setVisibility(View.VISIBLE);
                profileInfo.setText(this.getString(R.string.mainView_comm_profiles_label) + " " + profileinfo+"\n");
            }
        }
        else if( action.equals("com.prileza.host.ACTION_MAINVIEW_CLOUD_PROFILE") ) {

            String profileinfo = data.getString("cloudProfiles");
            boolean hasProfiles = !TextUtils.isEmpty(profileinfo);
            boolean hasConnectedProfile = data.getBoolean("hasConnectedProfile", false);
            boolean initializationCompleted = data.getBoolean("initializationCompleted", false);


            new StringBuilder("onHostServiceMessage ACTION_MAINVIEW_CLOUD_PROFILE ").append(profileinfo)
                    .append("\n\t hasConnectedProfile = ").append(hasConnectedProfile)
                    .append("\n\t initializationCompleted = ").append(initializationCompleted)
                    .append("\n\t currentStatus = ").append(currentStatus)
                    .append("\n\t supportWebmodule = ").append(Branding.allowsRemoteAccess(this));

            // Any status other than running hides the banner first. Status 4 skips this hide but
            // can still pass the show test below, so at status 4 with a connected profile the
            // banner keeps whatever state it had.
            if(currentStatus != 3){
                profileWidget.hide();
            }

            if(
                initializationCompleted
                    && !hasConnectedProfile
                    && (currentStatus == 3 || currentStatus == 4)
                    && Branding.allowsRemoteAccess(this)
            ) {
                
                // The flag tells the banner whether any cloud profile text is present.
                profileWidget.show(hasProfiles);
            }

            if( TextUtils.isEmpty(profileinfo) ) {
                cloudProfileInfo.setText("");
                cloudProfileInfo.setVisibility(View.GONE);
            }
            else {
                cloudProfileInfo.setVisibility(View.VISIBLE);
                cloudProfileInfo.setText(profileinfo);
            }
        }
    }

    @Override
    public final IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction( "com.prileza.host.ACTION_MAINVIEW_STATUS" );
        filter.addAction( "com.prileza.host.ACTION_MAINVIEW_NETWORK" );
        filter.addAction( "com.prileza.host.ACTION_MAINVIEW_COMM_PROFILE" );
        filter.addAction( "com.prileza.host.ACTION_MAINVIEW_CLOUD_PROFILE" );
        return filter;
    }

    @Override
    public final void onDisconnected() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stored first so that dismissProfileWidgets can reach this activity while it is alive.
        MainView.instance = this;
        // The parent activity is passed as the second argument, so the link is built in onCreate,
        // once the activity is attached and getParent reports it.
        this.serviceLink = ServiceLinkFactory.create(this, this.getParent() );

        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras();
        Bundle intentBundle = extras != null ? extras : savedInstanceState;

        super.onCreate(intentBundle);
        this.setContentView(R.layout.home);

        this.statusText = (TextView)this.findViewById( R.id.statusText );
        this.statusDescription = (TextView)this.findViewById( R.id.statusTextDescription );
        this.hostName = (TextView)this.findViewById(R.id.hostName);
        this.netInfo = (TextView)this.findViewById( R.id.netInfo );
        this.profileInfo = (TextView)this.findViewById( R.id.profileInfo );
        this.cloudProfileInfo = (TextView)this.findViewById( R.id.cloudProfileInfo );

        this.exitOnIdleInfo = (TextView)this.findViewById( R.id.exitOnIdle );

        this.profileInfo.setVisibility(View.GONE);
        this.cloudProfileInfo.setVisibility(View.GONE);

        this.profileWidget = new MyCloudBanner(this);
		
        // The bind result is not checked, so the screen stays open whether or not binding
        // succeeds.
        this.serviceLink.bind(false);
    }

    @Override
    protected void onDestroy() {
        MainView.instance = null;
        this.serviceLink.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        boolean handled = true;
        // The parent must be a Host; a menu key it recognizes is consumed here and acted on in
        // onKeyUp.
        if ( ((Host)this.getParent()).isMenuKey(keyCode)) {
            // Ignore menu key so that menu button works when pressed from main view
        }
        else if ( keyCode == KeyEvent.KEYCODE_L ) {
            // L sends message code 8 when the messenger exists; without a messenger, or if sending
            // fails, the key goes to the default handler.
            if( this.serviceLink.getMessenger() == null) {
                WLog.v("MainView: cannot save log without service");
                handled = super.onKeyDown(keyCode, event);
            }
            else{
                try {
                    Message msg = Message.obtain(null, 8);
                    this.serviceLink.getMessenger().send(msg);

                } catch (RemoteException e) {
                    WLog.v("MainView: Save log command failed", e);
                    handled = super.onKeyDown(keyCode, event);
                }
            }
        }
        else{
            handled = super.onKeyDown(keyCode, event);
        } 
        return handled;
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event ) {
        // The key is consumed when Host reports that it performed a menu action; otherwise the
        // default handler decides.
        return ((Host)this.getParent()).performMenuKeyAction(keyCode) ? true : super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        this.serviceLink.unregisterReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These views are hidden on each resume and shown again only when a new broadcast says
        // they have content.
        this.profileInfo.setVisibility(View.GONE);
        this.cloudProfileInfo.setVisibility(View.GONE);
        this.statusDescription.setVisibility(View.GONE);

        this.serviceLink.registerReceiver();
    }

}
