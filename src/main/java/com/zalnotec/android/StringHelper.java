/*
 * Formats durations and byte counts as short display strings.
 */
package com.zalnotec.android;

public class StringHelper {

	/**
	 * 75 gives "1:15", 3725 gives "1:02:05".
	 */
	public static String getDurationString(int seconds) {
		int hours = seconds / 3600;
		// Minutes are taken within the hour: 3725 % 3600 = 125, and 125 / 60 = 2.
		int minutes = (seconds % 3600) / 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format("%d:%02d", minutes, seconds % 60);
	}

	/**
	 * In steps of 1024, e.g. 3145728 gives "3.0 MB".
	 */
	public static String getFileSizeString(Long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = 0;
		// The index stops at TB, so larger sizes stay in TB, for example "2048.0 TB".
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format("%.1f %s", size, units[unit]);
	}
}
