/*
 * Stateless, so one instance can serve any number of play/pause buttons.
 */
package com.zalnotec.android.client;

import android.view.View;

/**
 * Passes clicks on a play/pause button to the shared MediaPlayerController.
 */
public class PlayPauseButtonOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MediaPlayerController.getInstance().playPause();
	}

}
