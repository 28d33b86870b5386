/*
 * Logs the click, then asks the shared MediaPlayerController instance to toggle full-screen mode.
 */
package com.zalnotec.android.client;

import android.util.Log;
import android.view.View;

public class FullScreenButtonOnClickListener implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {
		
		Log.d("FullSCreenButtonOnClickListener", "Pressed");
		MediaPlayerController.getInstance().requestFullScreenToggle();
	}
}
