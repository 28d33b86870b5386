/*
 * Holds one file download's keys, its expected total size and the bytes received so far; the
 * repository updates the count after each chunk and reads it to compute progress.
 */
package com.zalnotec.android.content;

public class LegacyRepositoryRequest {
	private String fileName;
	private Long contentId;
	private Long rootId;
	/**
	 * Divisor for the progress fraction; cancel markers carry 0.0.
	 */
	private Double totalSize;
	
	private Double downloadedSize;
	
	public LegacyRepositoryRequest(Long rootId, Long contentId, String fileName, Double fileLength) {
		this.rootId = rootId;
		this.contentId = contentId;
		this.fileName = fileName;
		this.totalSize = fileLength;
		downloadedSize = 0.0;
	}
	
	public Long getRootId() {
		return rootId;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public Long getContentId() {
		return contentId;
	}
	
	public Double getDownloadedSize() {
		return downloadedSize;
	}
	
	public void setDownloadedSize(Double value) {
		downloadedSize = value;
	}
	
	public Double getTotalSize() {
		return totalSize;
	}
	
	public void setTotalSize(Double value) {
		totalSize = value;
	}
}
