/*
 * Maps content type names to list icons and to a displayable flag; "Music Album" and "eBook" match
 * ignoring case, while "Music Track" and "Movie" match only exactly.
 */
package com.zalnotec.android.client;

public class InterfaceHelper {

	public static Integer getContentTypeImageResource(String contentType) {

		if (contentType.equalsIgnoreCase("Music Album")) {
			return R.drawable.ic_albums;
		} else if (contentType.equals("Music Track")) {
			return R.drawable.ic_tracks;
		} else if (contentType.equals("Movie")) {
			return R.drawable.ic_movies;
		} else if (contentType.equalsIgnoreCase("eBook")) {
			return R.drawable.ic_ebooks;
		}

		// An unknown type gets null, so callers must check before using the result as a resource
		// id; a null contentType throws.
		return null;
	}

	public static Boolean getIsDisplayableContentType(String contentType) {

		if (contentType.equalsIgnoreCase("Music Album")) {
			return true;
		} else if (contentType.equals("Music Track")) {
			return true;
		} else if (contentType.equals("Movie")) {
			return true;
		} else if (contentType.equalsIgnoreCase("eBook")) {
			return true;
		}

		return true;
	}
}
