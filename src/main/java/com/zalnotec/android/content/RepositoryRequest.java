/*
 * Holds one file's id, extension and byte counts as doubles. Repository keeps these objects in its
 * active, buffered and cancel lists, and looks them up by id plus extension, never by object
 * identity.
 */
package com.zalnotec.android.content;

public class RepositoryRequest {
	private Long fileId = null;
	private String extension = null; 
	/**
	 * Starts at 0.0 and is raised by updateRequest as chunks arrive. calculatePercentage divides
	 * it by totalSize.
	 */
	private Double downloadedSize;
	private Double totalSize;
	/**
	 * Defaults to empty. Only the four-argument constructor sets it.
	 */
	private String itemName = "";
	
	public RepositoryRequest(Long fileId, String extension, Double fileLength) {
		this.fileId = fileId;
		this.totalSize = fileLength;
		this.extension = extension;
		this.downloadedSize = 0.0;
	}
	
	public RepositoryRequest(Long fileId, String extension, Double fileLength, String itemName) {
		this.fileId = fileId;
		this.totalSize = fileLength;
		this.extension = extension;
		this.downloadedSize = 0.0;
		this.setItemName(itemName);
	}
	
	public Long getFileId() {
		return this.fileId;
	}
	
	public String getExtension() {
		return this.extension;
	}
	
	public String getItemName() {
		return this.itemName;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	public Double getDownloadedSize() {
		return this.downloadedSize;
	}
	
	public void setDownloadedSize(Double value) {
		this.downloadedSize = value;
	}
	
	public Double getTotalSize() {
		return this.totalSize;
	}
	
	public void setTotalSize(Double value) {
		this.totalSize = value;
	}
}
