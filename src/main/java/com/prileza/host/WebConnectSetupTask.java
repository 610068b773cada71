package com.prileza.host;

/**
 * Runs the web connect setup off the UI thread, then runs again on the UI thread to report the
 * result to the setup screen.
 */
final class WebConnectSetupTask implements Runnable
{
	/**
	 * Set only by the constructor; the task runs twice on the same instance and reads it on both
	 * runs.
	 */
	final WebConnectSetup setup;
	final WebConnectProfile profile;
	final String password;
	private boolean finished = false;
	private int error;

	WebConnectSetupTask(WebConnectSetup setup, WebConnectProfile profile, String password)
	{
		this.setup = setup;
		this.profile = profile;
		this.password = password;
	}

	@Override
	public final void run()
	{
		// The first run works off the UI thread. The second run, posted by the first, reports on
		// the UI thread.
		if (!finished)
		{
			error = setup.setUpProfile(profile, password);
			// This must be set before posting itself, or the UI-thread run would set up the
			// profile again.
			finished = true;
			setup.runOnUiThread(this);
		}
		else
		{
			setup.onSetupDone(error);
		}
	}
}
