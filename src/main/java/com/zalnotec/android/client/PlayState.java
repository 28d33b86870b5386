/*
 * Two values, which listeners such as PlayStatePlayPauseButtonUpdater switch on.
 */
package com.zalnotec.android.client;

/**
 * What MediaPlayerController reports to its play state listeners.
 */
public enum PlayState {
	Playing,
	Paused
}
