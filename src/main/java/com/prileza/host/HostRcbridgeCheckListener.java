/*
 * Saves the checkbox state as the skipRcbridgeCheck flag in the rcbridge preferences each time it
 * changes.
 */
package com.prileza.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;

final class HostRcbridgeCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final CheckBox checkBox;
    final Host host;
    
    HostRcbridgeCheckListener(final Host host, final CheckBox checkBox) {
        this.host = host;
        this.checkBox = checkBox;
    }
    
    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // Commit writes the value synchronously.
        final SharedPreferences.Editor edit = this.host.getSharedPreferences("rcbridge", Context.MODE_MULTI_PROCESS).edit();
        // Reads the stored checkbox rather than the isChecked argument; the two agree when this
        // listener is attached to that checkbox.
        edit.putBoolean("skipRcbridgeCheck", this.checkBox.isChecked());
        edit.commit();
    }
}
