/*
 * Collects a new access password and two option flags and delivers them to a bound service as a
 * message. The constructor creates the service link, onCreate builds the form and binds it, and
 * onConnected sends message 30 once the link is up. setPassword packs the field and check boxes
 * into message 31. The activity closes itself on a cancel broadcast, on disconnection, or when a
 * send fails.
 */
package com.prileza.host;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netop.host.v10.R;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

public class AccessPassword extends Activity implements ServiceListener {

    
    /*
     * The password field and option check boxes.
     */
    EditText passwordField;
    CheckBox promptNextTimeBox;
    CheckBox confirmAccessBox;
    /**
     * Created in the constructor, bound in onCreate and unbound in onDestroy; every message to the
     * service goes through its messenger.
     */
    ServiceLink service;
    
    public AccessPassword() {
        super();
        service = ServiceLinkFactory.create(this, this);
    }
    
    /*
     * Sends the new password and options to the service.
     */
    void setPassword() {
        String password = passwordField.getText().toString();
        // Message code 31 carries the password text and both check box states in its data bundle.
        Message m = Message.obtain(null, 31);
        Bundle data = new Bundle();
        data.putString("newPassword", password);
        data.putBoolean("promptNextTime", promptNextTimeBox.isChecked());
        data.putBoolean("confirmAccess", confirmAccessBox.isChecked());
        
        // Without config storage the user only gets a toast and nothing is sent, while the
        // activity stays open.
        if( !AppDirs.hasConfigStorage(true) )
        {
            Toast.makeText(this, R.string.license_no_storage, Toast.LENGTH_LONG).show();
        }
        else
        {
            m.setData(data);
            try {
                // A RemoteException means the link to the service is gone, so the activity closes
                // rather than leave a form that cannot be sent.
                service.getMessenger().send(m);
            } catch (RemoteException e) {
                WLog.v("AccessPassword: link dead", e);
                finish();
            }
        }
    }
    
    @Override 
    public final IntentFilter getFilter() {
        IntentFilter f = new IntentFilter();
        
        // Only the cancel action is in the filter, so onBroadcast can finish without checking
        // which action arrived.
        f.addAction("com.prileza.host.ACTION_ACCESS_PASSWORD_CANCEL");
        
        return f;
    }
    
    @Override 
    public final void onBroadcast(String action, Bundle info) {
        finish();
    }
    
    @Override 
    public final void onConnected() {
        // A null messenger after connecting leaves no way to reach the service, so the screen
        // closes.
        if( service.getMessenger() == null )
        {
            /*
             * If service is dead, finish
             */
            WLog.v("AccessPassword: cannot resume without service");
            finish();
        }
        else
        {
            try {
    
                // Code 30 is sent with no data, once for each connection.
                Message m = Message.obtain(null, 30);
    
                service.getMessenger().send(m);
                
            } catch (RemoteException e) {
                WLog.v("AccessPassword: link dead", e);
                finish();
            }
        }
    }
    
    @Override 
    public final void onDisconnected() {
        finish();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        setTitle(Branding.formatWithProductName(this, R.string.accesspass_label_branded));
        super.onCreate(icicle);
        setContentView(R.layout.accesspassword);

        passwordField = (EditText) findViewById(R.id.password);
        
        promptNextTimeBox = (CheckBox) findViewById(R.id.promptNextTime);
        confirmAccessBox = (CheckBox) findViewById(R.id.confirmAccess);

        Button next = (Button) findViewById(R.id.setPassword);
        next.setOnClickListener(new AccessPasswordClickListener(this));
                
        TextView footer = (TextView) findViewById(R.id.accessPasswordFooter);
        footer.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence configurationManager = getText(R.string.configuration_manager);
        // The footer resource is a format string whose placeholder gets the configuration manager
        // text; the result is parsed as HTML, and LinkMovementMethod makes its links clickable.
        String htmlString = String.format(((String)getText(R.string.accesspass_footer)), configurationManager);
        footer.setText(Html.fromHtml(htmlString));
        
        // If binding fails, onConnected never runs and nothing could be sent, so the activity
        // closes.
        if( !service.bind(true) )
        {
            // ...and close if service couldn't be bound.
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        WLog.v("AccessPassword: Activity onDestroy called");

        service.unbind();
        
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // The receiver is registered in onResume and unregistered here, so it is active only
        // between resume and pause.
        service.unregisterReceiver();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first

        service.registerReceiver();

    }
    
}
