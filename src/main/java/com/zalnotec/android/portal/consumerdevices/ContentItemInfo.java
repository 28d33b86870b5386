package com.zalnotec.android.portal.consumerdevices;

import java.util.Date;

/**
 * Content item metadata returned by getContentItemInfos. Every field uses a wrapper type, so a key
 * missing from the response leaves null rather than zero or false.
 */
public class ContentItemInfo {

	
	private Long contentItemId;
    /**
     * The parent and the children are referenced by id only, not as objects.
     */
    private Long parentContentItemId;
    private String contentType;
    private String storeName;
    private String name;
    private String authorName;
    private String publisherName;
    private String organizationName;
    private Date releaseDate;
    private Boolean isExplicit;
    private String maturityRating;
    private String rights;
    private String identifier;
    private Long popularity;
    private String[] categories;
    /**
     * Each FileInfo carries a Long fileId of the same type that download() takes.
     */
    private FileInfo[] files;
    /**
     * Getters and setters store and return the arrays themselves, not copies, so a change made
     * through either side is seen by the other.
     */
    private Property[] properties;
    private Long[] children;
    private String sortName;
    private String authorSortName;
    private String[] fullCategories;
    
	 /**
     * @return the contentItemId
     */
    public Long getContentItemId() {
		return contentItemId;
	}

	/**
     * @param contentItemId the contentItemId to set
     */
    public void setContentItemId(Long contentItemId) {
		this.contentItemId = contentItemId;
	}

	/**
     * @return the parentContentItemId
     */
    public Long getParentContentItemId() {
		return parentContentItemId;
	}

	/**
     * @param parentContentItemId the parentContentItemId to set
     */
    public void setParentContentItemId(Long parentContentItemId) {
		this.parentContentItemId = parentContentItemId;
	}
    
	 /**
     * @return the contentType
     */
    public String getContentType() {
		return contentType;
	}

	/**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
		this.contentType = contentType;
	}
    
	 /**
     * @return the storeName
     */
    public String getStoreName() {
		return storeName;
	}

	/**
     * @param storeName the storeName to set
     */
    public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
    
	/**
     * @return the name
     */
    public String getContentName() {
		// The accessor pair is named contentName while the field is name. A serializer that maps
		// by field uses "name"; one that maps by bean property uses "contentName".
		return name;
	}

	/**
     * @param name the name to set
     */
    public void setContentName(String name) {
		this.name = name;
	}
    
	 /**
     * @return the authorName
     */
    public String getAuthorName() {
		return authorName;
	}

	/**
     * @param authorName the authorName to set
     */
    public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
    
	 /**
     * @return the publisherName
     */
    public String getPublisherName() {
		return publisherName;
	}

	/**
     * @param publisherName the publisherName to set
     */
    public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}
    
	 /**
     * @return the organizationName
     */
    public String getOrganizationName() {
		return organizationName;
	}

	/**
     * @param organizationName the organizationName to set
     */
    public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}
    
	 /**
     * @return the releaseDate
     */
    public Date getReleaseDate() {
		return releaseDate;
	}

	/**
     * @param releaseDate the releaseDate to set
     */
    public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}
    
	 /**
     * @return the isExplicit
     */
    public Boolean getIsExplicit() {
		// Accessors are getIsExplicit/setIsExplicit, not isExplicit(), which matters to anything
		// that matches bean property names.
		return isExplicit;
	}

	/**
     * @param isExplicit the isExplicit to set
     */
    public void setIsExplicit(Boolean isExplicit) {
		this.isExplicit = isExplicit;
	}
    
	 /**
     * @return the maturityRating
     */
    public String getMaturityRating() {
		return maturityRating;
	}

	/**
     * @param maturityRating the maturityRating to set
     */
    public void setMaturityRating(String maturityRating) {
		this.maturityRating = maturityRating;
	}
    
	 /**
     * @return the rights
     */
    public String getRights() {
		return rights;
	}

	/**
     * @param rights the rights to set
     */
    public void setRights(String rights) {
		this.rights = rights;
	}
    
	 /**
     * @return the identifier
     */
    public String getIdentifier() {
		return identifier;
	}

	/**
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
    
	 /**
     * @return the popularity
     */
    public Long getPopularity() {
		return popularity;
	}

	/**
     * @param popularity the popularity to set
     */
    public void setPopularity(Long popularity) {
		this.popularity = popularity;
	}
    
	 /**
     * @return the categories
     */
    public String[] getCategories() {
		return categories;
	}

	/**
     * @param categories the categories to set
     */
    public void setCategories(String[] categories) {
		this.categories = categories;
	}

	 /**
     * @return the files
     */
    public FileInfo[] getFiles() {
		return files;
	}

	/**
     * @param files the files to set
     */
    public void setFiles(FileInfo[] files) {
		this.files = files;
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
     * @return the children
     */
    public Long[] getChildren() {
		return children;
	}
	
	/**
     * @param children the children to set
     */
    public void setChildren(Long[] children) {
		this.children = children;
	}
    
    public String getSortName() {
		return sortName;
	}

	/**
     * @param sortName the sortName to set
     */
    public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	 /**
     * @return the authorSortName
     */
    public String getAuthorSortName() {
		return authorSortName;
	}

	/**
     * @param authorSortName the authorSortName to set
     */
    public void setAuthorSortName(String authorSortName) {
		this.authorSortName = authorSortName;
	}

	/**
     * @return the fullCategories
     */
    public String[] getFullCategories() {
		return fullCategories;
	}
    
	/**
     * @param fullCategories the fullCategories to set
     */
    public void setFullCategories(String[] fullCategories) {
		this.fullCategories = fullCategories;
	}
    
}
