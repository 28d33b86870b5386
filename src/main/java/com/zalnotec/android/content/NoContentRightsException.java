/*
 * Checked exception for a user without rights to a content item; the two-argument form builds a
 * multi-line message with the user name and the item id.
 */
package com.zalnotec.android.content;

public class NoContentRightsException extends Exception {
	private static final long serialVersionUID = -1843229918967919001L;
	
	public NoContentRightsException(String message) {
		super(message);
	}
	
	public NoContentRightsException(String userName, Long contentItemId) {
		this(String.format("The user does not have rights to the ContentItem\r\n\tUserName - %s\r\n\tContentItemId - %s", userName, contentItemId));
	}
}
