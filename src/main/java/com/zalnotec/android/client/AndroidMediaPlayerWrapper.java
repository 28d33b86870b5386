/*
 * Callers work only with the MediaPlayerWrapper type and never hold the MediaPlayer. The usual
 * MediaPlayer order applies: set a data source, prepare (or prepareAsync and wait for onPrepared),
 * then start, pause, seek or stop, and release last. Listeners are registered through this wrapper
 * and forwarded to the one player it owns.
 */
package com.zalnotec.android.client;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * MediaPlayerWrapper over android.media.MediaPlayer. Each call is forwarded, and the player's
 * callbacks are handed back with this wrapper in place of the player.
 */
public class AndroidMediaPlayerWrapper implements MediaPlayerWrapper {

	/**
	 * Created with the wrapper and never reassigned, so after release a new wrapper is needed for
	 * further playback.
	 */
	private MediaPlayer player = new MediaPlayer();

	public void prepare() throws IllegalStateException, IOException {
		player.prepare();
	}

	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}

	/**
	 * Returns at once; readiness is reported through the listener given to setOnPreparedListener.
	 */
	public void prepareAsync() throws IllegalStateException, IOException {
		player.prepareAsync();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	/**
	 * MediaPlayer takes either a file path (Offline) or a URL (Stream).
	 */
	public void setDataSource(String path, PlayMode playMode)
			throws IllegalArgumentException, IllegalStateException,
			IOException {
		player.setDataSource(path);
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		// Each listener is wrapped in an adapter that passes this wrapper instead of the
		// MediaPlayer. Setting a listener again replaces the previous one on the player.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				listener.onCompletion(AndroidMediaPlayerWrapper.this);
			}
		});
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				listener.onPrepared(AndroidMediaPlayerWrapper.this);
			}
		});
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The listener's boolean goes back to MediaPlayer unchanged, so the listener
				// decides whether the error counts as handled.
				return listener.onError(AndroidMediaPlayerWrapper.this, what, extra);
			}
		});
	}

	public void setOnInfoListener(final OnInfoListener listener) {
		player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return listener.onInfo(AndroidMediaPlayerWrapper.this, what, extra);
			}
		});
	}

	public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				listener.onVideoSizeChanged(AndroidMediaPlayerWrapper.this, width, height);
			}
		});
	}

	/**
	 * Frees the player's native resources; no other call on this wrapper is valid afterwards.
	 */
	public void release() {
		player.release();
	}

	public void setDisplay(SurfaceHolder surfaceHolder) {
		player.setDisplay(surfaceHolder);
	}

	/**
	 * Forwarded to setScreenOnWhilePlaying; the Boolean is unboxed, so it must not be null.
	 */
	public void setScreenOnDuringPlayback(Boolean screenOnWhilePlaying) {
		player.setScreenOnWhilePlaying(screenOnWhilePlaying);
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}

}
