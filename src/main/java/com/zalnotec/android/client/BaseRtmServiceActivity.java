/*
 * Subclasses read the signed-in user from ZalnoTecApplication. A single boolean in a private
 * SharedPreferences file tracks whether the app has been launched before.
 */
package com.zalnotec.android.client;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Base of the app's screens: gives them the signed-in user and the first-launch flag, which is
 * kept in the application settings.
 */
public class BaseRtmServiceActivity extends Activity
{
	protected String getUserName()
	{
		return ZalnoTecApplication.getUserName();
	}

	/**
	 * True until setApplicationLaunched has been called once.
	 */
	protected boolean isFirstApplicationLaunch()
	{
		// A missing key reads as true, so a fresh install counts as the first launch.
		return getApplicationSettings().getBoolean(Constants.APPLICATION_SETTINGS_FIRST_LAUNCH, true);
	}

	protected void setApplicationLaunched()
	{
		// apply writes to disk in the background but changes the in-memory value at once, so
		// isFirstApplicationLaunch sees false immediately.
		getApplicationSettings().edit().putBoolean(Constants.APPLICATION_SETTINGS_FIRST_LAUNCH, false).apply();
	}

	private SharedPreferences getApplicationSettings()
	{
		return getSharedPreferences(Constants.APPLICATION_SETTINGS, MODE_PRIVATE);
	}
}
