/*
 * One toggle is bound to ZalnoTecApplication's external-storage setting. Each change goes through
 * setUseExternalStorage, whose false result means the change was refused.
 */
package com.zalnotec.android.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;

/**
 * Preferences: where the content files are stored. A change moves the files; a move the target
 * has no room for is refused and the toggle set back.
 */
public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	private CompoundButton externalStorageToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		externalStorageToggle = (CompoundButton)findViewById(R.id.view_settings_external_storage_toggle);
		// Set before the listener is attached, so showing the current value doesn't start a move.
		externalStorageToggle.setChecked(ZalnoTecApplication.getUseExternalStorage());
		externalStorageToggle.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (!ZalnoTecApplication.setUseExternalStorage(isChecked, this))
		{
			Toast.makeText(this, R.string.settings_not_enough_space, Toast.LENGTH_LONG).show();
			// Set back without asking for the move the other way
			externalStorageToggle.setOnCheckedChangeListener(null);
			externalStorageToggle.setChecked(!isChecked);
			// Re-attached so the user's next change is handled again.
			externalStorageToggle.setOnCheckedChangeListener(this);
		}
	}
}
