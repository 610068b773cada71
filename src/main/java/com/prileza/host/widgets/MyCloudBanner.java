/*
 * Controls the add-to-MyCloud block on the main view. The block starts hidden and is shown only
 * when neither dismissal preference is set; the add button and the underlined dismiss link are
 * wired to their listeners. Dismissal state lives in the default SharedPreferences as a boolean
 * and a timestamp, which dismiss writes and show reads.
 */
package com.prileza.host.widgets;

import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.host.HostApplication;
import com.prileza.host.MainView;

public final class MyCloudBanner
{

    private TextView dismissLink;
    private Button addButton;
    private View banner;
    /**
     * Package-visible so that AddToMyCloudListener can start activities from it.
     */
    MainView mainView;

    public MyCloudBanner(MainView mainView)
    {
        this.mainView = mainView;
        dismissLink = (TextView)mainView.findViewById(R.id.dismiss_link);
        addButton = (Button)mainView.findViewById(R.id.add_to_mycloud_button);
        banner = mainView.findViewById(R.id.add_to_mycloud_block);
        banner.setVisibility(View.GONE);
        // Underlines the dismiss link.
        dismissLink.setPaintFlags(dismissLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        dismissLink.setOnClickListener(new DismissLinkListener(this, mainView));
        addButton.setOnClickListener(new AddToMyCloudListener(this));
    }

    /**
     * The boolean is stored inverted: show true writes dismissed false. With dismissTillRestart
     * the current time is also saved, and that alone keeps show from displaying the block; commit
     * writes synchronously.
     */
    public static void dismiss(boolean show, boolean dismissTillRestart)
    {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(HostApplication.getAppContext()).edit();
        editor.putBoolean("add_to_mycloud_block_dismissed", !show);
        if (dismissTillRestart)
        {
            editor.putLong("add_to_mycloud_block_dismissed_till_restart", System.currentTimeMillis());
        }
        editor.commit();
    }

    public final void hide()
    {
        banner.setVisibility(View.GONE);
    }

    public final void show(boolean showConfigure)
    {
        // Any nonzero timestamp counts, whatever its age; 0 is the default when the key is
        // missing.
        boolean dismissTillRestart = PreferenceManager.getDefaultSharedPreferences(HostApplication.getAppContext()).getLong("add_to_mycloud_block_dismissed_till_restart", 0L) != 0L;
        boolean dismiss = PreferenceManager.getDefaultSharedPreferences(HostApplication.getAppContext()).getBoolean("add_to_mycloud_block_dismissed", false);
        if (!dismissTillRestart && !dismiss)
        {
            ((Button)mainView.findViewById(R.id.add_to_mycloud_button)).setText(showConfigure ? R.string.configure_mycloud : R.string.add_to_mycloud);
            banner.setVisibility(View.VISIBLE);
        }
    }
}
