package com.prileza.host;

import android.view.View;

/**
 * The shop button: asks Host, through the event bus, to start the purchase.
 */
final class AboutClickListener implements View.OnClickListener
{
	final About about;

	AboutClickListener(About about)
	{
		this.about = about;
	}

	@Override
	public final void onClick(View view)
	{
		// A static post, so the request does not depend on which screen was clicked.
		About.postAboutRequest();
	}
}
