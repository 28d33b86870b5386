/*
 * Both fields start as null, meaning nothing has been saved yet. Their values survive a
 * configuration change because this fragment instance is retained.
 */
package com.zalnotec.android.client;

import android.app.Fragment;
import android.os.Bundle;

/**
 * A fragment without a view, retained across its activity's recreation, that keeps
 * VideoActivity's playback position and full-screen flag.
 */
public class RetainedPlaybackStateFragment extends Fragment {

	private Integer playbackPosition;
	private Boolean fullScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment is recreated with its activity, and both fields go back to
		// null.
		setRetainInstance(true);
	}

	public Integer getPlaybackPosition() {
		return playbackPosition;
	}

	public void setPlaybackPosition(Integer playbackPosition) {
		this.playbackPosition = playbackPosition;
	}

	public Boolean getFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(Boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

}
