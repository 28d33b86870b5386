/*
 * Describes one content item as returned in the array from getContentItemInfos. It holds catalog
 * data such as names, author, publisher, release date, ratings and categories, plus its files,
 * properties and child item ids. Items link into a tree through parentContentItemId and children,
 * which hold ids rather than nested objects. Every field is a boxed type, String, Date or array,
 * so any field never set holds null rather than a zero or false default.
 */
package com.zalnotec.android.service.consumerdevices;

import com.zalnotec.android.portal.consumerdevices.Property;
import java.util.Date;

public class ContentItemInfo {

	private Long contentItemId;
	private Long parentContentItemId;
	private String contentType;
	private String storeName;
	private String name;
	private String sortName;
	private String authorName;
	private String authorSortName;
	private String publisherName;
	private String organizationName;
	private Date releaseDate;

	private Boolean isExplicit;
	private String maturityRating;
	private String rights;
	private String identifier;
	private Long popularity;
	
	private String[] categories;
	private String[] fullCategories;
	
	/**
	 * Each FileInfo carries its own fileId, which is the value download in ConsumerDevicesClient
	 * takes to fetch that file.
	 */
	private FileInfo[] files;
	private Property[] properties;
	/**
	 * These are Long ids of the same kind that getContentItemInfos accepts, not ContentItemInfo
	 * objects.
	 */
	private Long[] children;	

	
	public Long getContentItemId() { return contentItemId; }	
	public void setContentItemId(Long value) { contentItemId = value; }
	
	public Long getParentContentItemId() { return parentContentItemId; }
	public void setParentContentItemId(Long value) { parentContentItemId = value; }
	
	public String getContentType() { return contentType; }	
	public void setContentType(String value) { contentType = value; }
	
	public String getStoreName() { return storeName; }	
	public void setStoreName(String value) { storeName = value; }
	
	/**
	 * The name field is exposed as getContentName and setContentName, not getName.
	 */
	public String getContentName() { return name; }
	public void setContentName(String value) { name = value; }
		
	public String getAuthorName() { return authorName; }	
	public void setAuthorName(String value) { authorName = value; }
	
	public String getPublisherName() { return publisherName; }	
	public void setPublisherName(String value) { publisherName = value; }
	
	public String getOrganizationName() { return organizationName; }	
	public void setOrganizationName(String value) { organizationName = value; }
	
	public Date getReleaseDate() { return releaseDate; }	
	public void setReleaseDate(Date value) { releaseDate = value; }	
	
	/**
	 * This is a Boolean, not a boolean, so null means the value was never set, and unboxing a null
	 * into a boolean throws NullPointerException.
	 */
	public Boolean getIsExplicit() { return isExplicit; }	
	public void setIsExplicit(Boolean value) { isExplicit = value; }
	
	public String getMaturityRating() { return maturityRating; }	
	public void setMaturityRating(String value) { maturityRating = value; }
	
	public String getRights() { return rights; }	
	public void setRights(String value) { rights = value; }
	
	public String getIdentifier() { return identifier; }	
	public void setIdentifier(String value) { identifier = value; }
	
	public Long getPopularity() { return popularity; }	
	public void setPopularity(Long value) { popularity = value; }
	
	public String[] getCategories() { return categories; }	
	public void setCategories(String[] value) { categories = value; }
	
	public FileInfo[] getFiles() { return files; }	
	public void setFiles(FileInfo[] value) { files = value; }
	
	public Property[] getProperties() { return properties; }	
	public void setProperties(Property[] value) { properties = value; }
	
	public Long[] getChildren() { return children; }	
	public void setChildren(Long[] value) { children = value; }
	
}
