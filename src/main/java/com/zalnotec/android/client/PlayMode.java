/*
 * Selects whether a source is played as a stream or offline.
 */
package com.zalnotec.android.client;

public enum PlayMode {
	Stream,
	Offline
}
