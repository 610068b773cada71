/*
 * Handles the banner's add button. It records a dismissal with a restart timestamp, hides the
 * banner, refreshes trial information and opens WebConnectSetup. A trial state of 1 or 2 sets
 * isDeleteTrialOnSuccess to true; any other state sets it to false.
 */
package com.prileza.host.widgets;

import android.content.Intent;
import android.view.View;

import com.prileza.host.WebConnectSetup;
import com.prileza.host.license.AboutActions;

final class AddToMyCloudListener
    implements android.view.View.OnClickListener
{
	 final MyCloudBanner banner;

    AddToMyCloudListener(MyCloudBanner banner)
    {
        super();
        this.banner = banner;
    }

    @Override
    public final void onClick(View view)
    {
        MyCloudBanner.dismiss(true, true);
        banner.hide();
        AboutActions.refresh();
        int mycloudState = AboutActions.getTrialState();
        boolean isReject = mycloudState == 1 || mycloudState == 2;
        Intent intent = (new Intent(banner.mainView, WebConnectSetup.class)).addFlags(0x10800000).putExtra("isDeleteTrialOnSuccess", isReject);
        banner.mainView.startActivity(intent);
    }
}
