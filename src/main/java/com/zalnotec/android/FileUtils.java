package com.zalnotec.android;

public class FileUtils {

	/**
	 * The extension with its dot, "song.mp3" gives ".mp3"; null when the name has no dot.
	 */
	public static String getFileExtension(String name) {
		// Only the last dot counts, so "a.tar.gz" gives ".gz" and ".hidden" gives the whole name.
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot);
	}
}
