package com.zalnotec.android.portal.consumerdevices;

import java.util.Date;

/**
 * Metadata for one file of a content item. fileId is the value that download() appends to the
 * download URL.
 */
public class FileInfo {

	/**
     * @return the fileId
     */
    public Long getFileId() {
		return fileId;
	}
	
	/**
     * @param fileId the fileId to set
     */
    public void setFileId(Long fileId) {
		this.fileId = fileId;
	}
	
	/**
     * @return the creationDate
     */
    public Date getCreationDate() {
		return creationDate;
	}

	/**
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	
	 /**
     * @return the fileType
     */
    public String getFileType() {
		return fileType;
	}

	/**
     * @param fileType the fileType to set
     */
    public void setFileType(String fileType) {
		this.fileType = fileType;
	}
    
    /**
     * @return the name
     */
    public String getName() {
		return name;
	}
	
	/**
     * @param name the name to set
     */
    public void setName(String name) {
		this.name = name;
	}
	
	 /**
     * @return the fileRole
     */
    public String getFileRole() {
		return fileRole;
	}
	
	/**
     * @param fileRole the fileRole to set
     */
    public void setFileRole(String fileRole) {
		this.fileRole = fileRole;
	}
    
	 /**
     * @return the properties
     */
    public Property[] getProperties() {
		return properties;
	}
	
	/**
     * @param properties the properties to set
     */
    public void setProperties(Property[] properties) {
		this.properties = properties;
	}
    
	 /**
     * @return the hash
     */
    public String getHash() {
		return hash;
	}
	
	/**
     * @param hash the hash to set
     */
    public void setHash(String hash) {
		this.hash = hash;
	}
    
	 /**
     * @return the size
     */
    public Long getSize() {
		return size;
	}
	
	/**
     * @param size the size to set
     */
    public void setSize(Long size) {
		this.size = size;
	}
    
    
	/**
	 * All fields use wrapper types, so values missing from the response stay null.
	 */
	private Long fileId;
	private Date creationDate;
	private String fileType;
	private String name;
	private String fileRole;
	private String hash;
	private Property[] properties;
	private Long size;
	
}
