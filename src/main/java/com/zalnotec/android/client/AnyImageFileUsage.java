/*
 * getFile stops at the first match, while getFiles collects all matches in input order. A file
 * matches when its type equals the type exactly and its role is in the role list.
 */
package com.zalnotec.android.client;

import com.zalnotec.android.content.ContentFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Like FileUsage, but a file's role may be any of several.
 */
public class AnyImageFileUsage implements IFileUsage {

	private String type;
	private List<String> roles;

	public AnyImageFileUsage(String type, String[] roles) {
		this.type = type;
		// Arrays.asList wraps the given array rather than copying it, so later changes to that
		// array show up in roles.
		this.roles = Arrays.asList(roles);
	}

	public AnyImageFileUsage(String type, String role) {
		this(type, new String[] { role });
	}

	/**
	 * Returns the first file of the type with one of the roles, or null.
	 */
	public ContentFile getFile(ContentFile[] files) {
		for (int i = 0; i < files.length; i ++) {
			// getType is called with equals on it, so every file needs a non-null type. A null
			// role matches only if roles holds null.
			if (files[i].getType().equals(type) && roles.contains(files[i].getRole())) {
				return files[i];
			}
		}
		return null;
	}

	/**
	 * Every match in order; empty, never null, when nothing matches.
	 */
	public ContentFile[] getFiles(ContentFile[] files) {
		ArrayList<ContentFile> validFiles = new ArrayList<ContentFile>();
		for (int i = 0; i < files.length; i ++) {
			if (files[i].getType().equals(type) && roles.contains(files[i].getRole())) {
				validFiles.add(files[i]);
			}
		}
		return validFiles.toArray(new ContentFile[0]);
	}

}
