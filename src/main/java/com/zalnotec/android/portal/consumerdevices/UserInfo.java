/*
 * Holds one user's account data as a mutable bean: email, user type, creation date, first, middle
 * and last names, a Property array and a token, each read and written through its own getter and
 * setter with no checks. Email starts as an empty string while every other field starts null.
 * Getters hand back the stored references, so changing the returned array or Date changes this
 * object.
 */
package com.zalnotec.android.portal.consumerdevices;

import java.util.Date;

public class UserInfo
{
	//region Private Fields
	private String email = "";
	private String userType;
	private Date creationDate;
	private String firstName;
	private String middleName;
	private String lastName;
	private Property[] properties;
	private String token;
	//endregion Private Fields
	
	//region Public Properties
	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String value) {
		this.userType = value;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date value) {
		this.creationDate = value;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String value) {
		this.firstName = value;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String value) {
		this.middleName = value;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String value) {
		this.lastName = value;
	}

	public Property[] getProperties() {
		return properties;
	}

	public void setProperties(Property[] value) {
		this.properties = value;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String value) {
		this.token = value;
	}
	//endregion Public Properties
}
