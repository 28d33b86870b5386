/*
 * Factories for file matchers: thumbnail images, full images, or AnyImageFileUsage given both
 * roles.
 */
package com.zalnotec.android.client;

public class FileUsages {
	public static IFileUsage PreviewImage() {
		return new FileUsage("Image", "Thumbnail");
	}

	public static IFileUsage Image() {
		return new FileUsage("Image", "Image");
	}
	
	public static IFileUsage AnyImage() {
		return new AnyImageFileUsage("Image", new String[] { "Thumbnail", "Image" } );
	}
}
