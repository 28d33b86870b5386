/*
 * Holds the user record that authenticate in ConsumerDevicesClient returns: email, user type,
 * creation date, first, middle and last names, properties and a token. Each field is stored
 * through a plain getter and setter pair.
 */
package com.zalnotec.android.service.consumerdevices;

import com.zalnotec.android.portal.consumerdevices.Property;

import java.util.Date;

public class UserInfo {
	
	/**
	 * The email starts as an empty string rather than null, so getEmail on a fresh object returns
	 * "". Every other field starts as null.
	 */
	private String email = ""; 
	private String userType;
	private Date creationDate;
	private String firstName;
	private String middleName;
	private String lastName;
	/**
	 * The array is stored and returned by reference, so changing its elements changes this object
	 * too.
	 */
	private Property[] properties;
	private String token;	
	
	
	public String getEmail() { return email; }	
	public void setEmail(String value) { email = value; }
	
	public String getUserType() { return userType; }	
	public void setUserType(String value) { userType = value; }
	
	public Date getCreationDate() { return creationDate; }	
	public void setCreationDate(Date value) { creationDate = value; }
	
	public String getFirstName() { return firstName; }	
	public void setFirstName(String value) { firstName = value; }
	
	public String getMiddleName() { return middleName; }	
	public void setMiddleName(String value) { middleName = value; }
	
	public String getLastName() { return lastName; }	
	public void setLastName(String value) { lastName = value; }
	
	public Property[] getProperties() { return properties; }	
	public void setProperties(Property[] value) { properties = value; }
	
	public String getToken() { return token; }	
	public void setToken(String value) { token = value; }
		
}
