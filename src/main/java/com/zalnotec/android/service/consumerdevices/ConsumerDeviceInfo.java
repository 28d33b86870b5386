/*
 * Holds the device record that registerDevice in ConsumerDevicesClient returns: creation date,
 * token, device type, display name and a list of Property entries. It is a plain bean whose fields
 * are read and written only through their getter and setter pairs.
 */
package com.zalnotec.android.service.consumerdevices;

import com.zalnotec.android.portal.consumerdevices.Property;
import java.util.Date;

public class ConsumerDeviceInfo {

	private Date creationDate;
	private String token;
	private String deviceType;
	private String displayName;
	/**
	 * The array is stored and returned by reference, so a caller that changes its elements changes
	 * this object as well.
	 */
	private Property[] properties;

	
	public Date getCreationDate() { return creationDate; }	
	public void setCreationDate(Date value) { creationDate = value; }
	
	public String getToken() { return token; }
	public void setToken(String value) { token = value; }
	
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String value) { deviceType = value; }
	
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String value) { displayName = value; }

	public Property[] getProperties() { return properties; }
	public void setProperties(Property[] value) { properties = value; }
	
}
