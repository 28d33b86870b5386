/*
 * Stateless, so one instance can serve any number of next buttons.
 */
package com.zalnotec.android.client;

import android.view.View;

/**
 * Passes clicks on a next button to the shared MediaPlayerController.
 */
public class NextButtonOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MediaPlayerController.getInstance().playNext();
	}

}
