/*
 * Holds one ImageButton and swaps its icon each time the controller reports a play state.
 */
package com.zalnotec.android.client;

import android.widget.ImageButton;

/**
 * Shows pause on the button while playing and play while paused.
 */
public class PlayStatePlayPauseButtonUpdater implements MediaPlayerController.OnPlayStateChangedListener {

	private ImageButton button;

	public PlayStatePlayPauseButtonUpdater(ImageButton button) {
		this.button = button;
	}

	@Override
	public void onPlayStateChanged(PlayState playState) {
		// Any state other than Playing shows the play icon.
		button.setImageResource(playState == PlayState.Playing ? R.drawable.ic_media_control_pause : R.drawable.ic_media_control_play);
	}

}
