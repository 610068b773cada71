package com.prileza.host;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Saves the checkbox state so a later launch can skip the rcbridge check.
 */
final class HostRcbridgeCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final CheckBox checkBox;
    final Host host;
    
    HostRcbridgeCheckListener(final Host host, final CheckBox checkBox) {
        this.host = host;
        this.checkBox = checkBox;
    }
    
    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        final Boolean value = this.checkBox.isChecked();
        // Mode 4 is MODE_MULTI_PROCESS; commit writes the value synchronously.
        final SharedPreferences.Editor edit = this.host.getSharedPreferences("rcbridge", 4).edit();
        edit.putBoolean("skipRcbridgeCheck", (boolean)value);
        edit.commit();
    }
}
