/*
 * Handles the banner's dismiss link by asking the main view's parent to show dialog 23; no
 * preference is written here.
 */
package com.prileza.host.widgets;

import android.view.View;

import com.prileza.host.MainView;

final class DismissLinkListener
    implements android.view.View.OnClickListener
{
	final MyCloudBanner banner;
	final MainView mainView;

    DismissLinkListener(MyCloudBanner banner, MainView mainView)
    {
        super();
        this.banner = banner;
        this.mainView = mainView;
    }

    @Override
    public final void onClick(View clicked)
    {
        mainView.getParent().showDialog(23);
    }
}
