/*
 * Stateless, so one instance can serve any number of previous buttons.
 */
package com.zalnotec.android.client;

import android.view.View;

/**
 * Passes clicks on a previous button to the shared MediaPlayerController.
 */
public class PreviousButtonOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MediaPlayerController.getInstance().playPrevious();
	}

}
