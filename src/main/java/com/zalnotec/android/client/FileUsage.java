/*
 * Matches content files against one fixed type and role pair: getFile returns the first file that
 * matches both, and getFiles returns every match in array order.
 */
package com.zalnotec.android.client;

import com.zalnotec.android.content.ContentFile;

import java.util.ArrayList;

public class FileUsage implements IFileUsage {

	private String type;
	private String role;
	
	public FileUsage(String type, String role) {
		this.type = type;
		this.role = role;
	}
	
	public ContentFile getFile(ContentFile[] files) {
		ContentFile file = null;
		for (int i = 0; i < files.length; i ++) {
			file = files[i];
			// Both role and type must be equal, and if no file matches, null is returned after the
			// loop.
			if (file.getRole().equals(role) && file.getType().equals(type)) {
				return file;
			}
		}
		return null;
	}

	public ContentFile[] getFiles(ContentFile[] files) {
		ArrayList<ContentFile> validFiles = new ArrayList<ContentFile>();
		for (int i = 0; i < files.length; i ++) {
			ContentFile file = files[i];
			if (file.getRole().equals(role) && file.getType().equals(type)) {
				validFiles.add(file);
			}
		}
		// When nothing matches, the result is an empty array rather than null.
		return validFiles.toArray(new ContentFile[0]);
	}

}
