/*
 * A name, type and value triple, with the value always held as a string and the type naming how it
 * should be read.
 */
package com.zalnotec.android.portal.consumerdevices;

public class Property {

	/**
	 * Leaves the name, type and value all null.
	 */
	public Property() { }

	public Property(String name, String type, String value)
    {
        this.name = name;
        this.typeName = type;
        this.stringValue = value;
    }

    /**
     * Sets the type to "String", for values that are already plain text.
     */
    public Property(String name, String value)
    {
        this.name = name;
        this.typeName = "String";
        this.stringValue = value;
    }

    /**
     * Shared name strings that can be passed as the name to a constructor or to setName.
     */
    public static final String ALBUM_LENGTH = "Album Length";
    public static final String TRACK_LENGTH = "Track Length";
    public static final String DURATION = "Duration";
    public static final String TRACK_NUMBER = "Track Number";
    public static final String CD_NUMBER = "CD Number";
	
	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		this.name = value;
	}
	
	public String getType() {
		return typeName;
	}
	
	public void setType(String value) {
		this.typeName = value;
	}
	
	public String getValue() {
		return stringValue;
	}
	
	public void setValue(String value) {
		this.stringValue = value;
	}
	
	private String name;
	private String typeName;
	private String stringValue;
	
}
