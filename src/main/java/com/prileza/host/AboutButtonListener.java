package com.prileza.host;

import android.view.View;

/**
 * The web connect setup button: opens the setup screen.
 */
final class AboutButtonListener implements View.OnClickListener
{
	final About about;

	AboutButtonListener(About about)
	{
		this.about = about;
	}

	@Override
	public final void onClick(View view)
	{
		// Every click opens the setup screen; the clicked view is not looked at.
		about.startWebConnectSetup();
	}
}
