/*
 * Callback after each written chunk, only when a positive length was given.
 */
package com.zalnotec.android.content;

public interface RepositoryFileDownloadProgressedListener {
	public void onRepositoryFileDownloadProgressed(Long fileId, String extension);
}
