/*
 * Callback after every download task ends, whether it completed, was cancelled or failed.
 */
package com.zalnotec.android.content;

public interface RepositoryFileDownloadedListener {
	
	public void onRepositoryFileDownloaded(Long fileId, String extension, Long fileLength, String outputFileName);
}
