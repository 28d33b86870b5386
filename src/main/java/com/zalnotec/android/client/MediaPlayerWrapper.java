/*
 * Declares a media player contract whose method names follow Android's MediaPlayer, with
 * setDataSource also taking a PlayMode. Its nested listener interfaces pass the wrapper itself to
 * each callback, so listeners are written against this type rather than against a platform player.
 */
package com.zalnotec.android.client;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface MediaPlayerWrapper {

	public void prepare() throws IllegalStateException, IOException;
	public int getAudioSessionId();
	public void prepareAsync() throws IllegalStateException, IOException;
	public void start();
	public void pause();
	public void stop();
	public void seekTo(int msec);
	public int getCurrentPosition();
	public int getDuration();
	public boolean isPlaying();
	
	/**
	 * The caller pairs each path with a PlayMode, either Stream or Offline.
	 */
	public void setDataSource(String path, PlayMode playMode)
			throws IllegalArgumentException, IllegalStateException,
			IOException;

	public void setOnCompletionListener(OnCompletionListener listener);

	public void setOnPreparedListener(OnPreparedListener listener);

	public void setOnErrorListener(OnErrorListener listener);

	public void setOnInfoListener(OnInfoListener listener);

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	public void release();

	public void setDisplay(SurfaceHolder surfaceHolder);

	public void setScreenOnDuringPlayback(Boolean screenOnWhilePlaying);

	public static interface OnVideoSizeChangedListener {
		public void onVideoSizeChanged(MediaPlayerWrapper mp, int width,
				int height);
	}

	public static interface OnPreparedListener {
		void onPrepared(MediaPlayerWrapper mp);
	}

	public static interface OnCompletionListener {
		void onCompletion(MediaPlayerWrapper mp);
	}

	public static interface OnErrorListener {
		boolean onError(MediaPlayerWrapper mp, int what, int extra);
	}
	
	public static interface OnInfoListener {
		boolean onInfo(MediaPlayerWrapper mp, int what, int extra);
	}

	public int getVideoWidth();
	
	public int getVideoHeight();

}
