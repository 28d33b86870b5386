/*
 * Callback for a download stopped by a cancel marker, before the marker is cleared.
 */
package com.zalnotec.android.content;

public interface  RepositoryDownloadCancelledListener {
	
	public void onRepositoryDownloadCancelled(Long fileId, String extension);
}
