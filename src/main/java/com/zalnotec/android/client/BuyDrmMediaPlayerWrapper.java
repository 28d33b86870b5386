package com.zalnotec.android.client;

/**
 * The DRM player that getNewPlayer(true) asks for; no caller passes true. No DRM player library
 * can be had here, so this is the plain Android player, AndroidMediaPlayerWrapper as it is.
 */
public class BuyDrmMediaPlayerWrapper extends AndroidMediaPlayerWrapper {
}
