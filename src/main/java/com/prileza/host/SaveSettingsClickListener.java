/*
 * Handles clicks on the HRQSettings screen. The save button sends the settings and closes the
 * screen, and any other clicked view just closes it.
 */
package com.prileza.host;

import android.view.View;
import android.widget.Toast;

import com.netop.host.v10.R;
import com.prileza.utils.common.AppDirs;

final class SaveSettingsClickListener implements View.OnClickListener {
    final HRQSettings settings;

    SaveSettingsClickListener(HRQSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            // Without config storage a toast is shown and the screen stays open, so nothing is
            // sent and the user can try again.
            if (!AppDirs.hasConfigStorage(true)) {
                Toast.makeText(this.settings, R.string.hrqsettins_no_storage, Toast.LENGTH_LONG).show();
                return;
            }
            HRQSettings.sendSettings(this.settings);
        }
        this.settings.finish();
    }
}
