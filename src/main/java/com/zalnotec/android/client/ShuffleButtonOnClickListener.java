/*
 * Passes the clicked view itself along to the controller; no state is kept here.
 */
package com.zalnotec.android.client;

import android.view.View;

/**
 * Passes clicks on a shuffle button to the shared MediaPlayerController.
 */
public class ShuffleButtonOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MediaPlayerController.getInstance().shuffleButtonPressed(v);
	}

}
