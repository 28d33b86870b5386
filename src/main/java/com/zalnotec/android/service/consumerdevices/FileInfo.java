/*
 * Describes one file attached to a content item: id, creation date, type, name, role, properties,
 * hash and size. It is a plain bean with getter and setter pairs.
 */
package com.zalnotec.android.service.consumerdevices;

import com.zalnotec.android.portal.consumerdevices.Property;

import java.util.Date;

public class FileInfo {

	/**
	 * This is the id that download in ConsumerDevicesClient appends to its URL. It is boxed, so a
	 * null id fails there when it is unboxed.
	 */
	private Long fileId;
	private Date creationDate;					
	private String fileType;
	private String name;
	private String fileRole;
	/**
	 * The array is shared by reference with whoever sets or gets it.
	 */
	private Property[] properties;
	private String hash;
	private Long size;
	
	
	public Long getFileId() { return fileId; }	
	public void setFileId(Long value) { fileId = value; }
	
	public Date getCreationDate() { return creationDate; }	
	public void setCreationDate(Date value) { creationDate = value; }
	
	public String getFileType() { return fileType; }	
	public void setFileType(String value) { fileType = value; }
	
	public String getName() { return name; }	
	public void setName(String value) { name = value; }
	
	public String getFileRole() { return fileRole; }	
	public void setFileRole(String value) { fileRole = value; }
	
	public Property[] getProperties() { return properties; }	
	public void setProperties(Property[] value) { properties = value; }
	
	public String getHash() { return hash; }	
	public void setHash(String value) { hash = value; }
	
	public Long getSize() { return size; }	
	public void setSize(Long value) { size = value; }
	
}
