/*
 * Holds one content entry's metadata, its attached files and its child entries, and picks files
 * out of them. Lookups by type or id scan the file list in insertion order and return the first
 * match. Usage-based lookups pass a snapshot array of the files to an IFileUsage and return what
 * it picks. getDeliverableFiles walks the loaded child tree, and the size total and the
 * deliverable-id check build on it. Children count as loaded once setChildren has run, or when the
 * child count is zero.
 */
package com.zalnotec.android.content;

import android.annotation.SuppressLint;

import com.zalnotec.android.StringHelper;
import com.zalnotec.android.client.AnyImageFileUsage;
import com.zalnotec.android.client.DeliverableFileUsage;
import com.zalnotec.android.client.IFileUsage;
import com.zalnotec.android.client.PreviewImageFileUsage;
import com.zalnotec.android.client.VideoFileUsage;
import com.zalnotec.android.client.WidevineFileUsage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ContentItem implements Serializable {
	// Fixed at the value earlier builds computed, so that their saved playlists still load.
	private static final long serialVersionUID = 5155421827771478567L;
	private static final String MOBI = "MOBI";
	private static final String FULL_MOVIE_DRM = "Full Movie DRM";
	private static final String FULL_AUDIO_MP3 = "Full Audio MP3";
	private static final String FULL_MOVIE_NON_DRM = "Full Movie NonDRM";
	
	private String store;
	public String getStore() { return store; }
	public void setStore(String value) { store = value; }
	
	private Integer storeId;
	public Integer getStoreId() { return storeId; }
	public void setStoreId(Integer value) { storeId = value; }

	private String contentType;
	public String getContentType() { return contentType; }
	public void setContentType(String value) { contentType = value; }

	private Integer contentTypeId;
	public Integer getContentTypeId() { return contentTypeId; }
	public void setContentTypeId(Integer value) { contentTypeId = value; }
	
	private String author;
	public String getAuthor() { return author; }
	public void setAuthor(String value) { author = value; }
	
	private Integer authorId;
	public Integer getAuthorId() { return authorId; }
	public void setAuthorId(Integer value) { authorId = value; }
	
	private Long contentId;
	public Long getContentId() { return contentId; }
	public void setContentId(Long value) { contentId = value; }
	
	private Long rootContentId;
	public Long getRootContentId() { return rootContentId; }
	public void setRootContentId(Long value) { rootContentId = value; }
	
	private String name;
	public String getName() { return name; }
	public void setName(String value) { name = value; }
	
	private String rootPublisher;
	public String getRootPublisher() { return rootPublisher; }
	public void setRootPublisher(String value) { rootPublisher = value; }
	
	private String publisher;
	public String getPublisher() { return publisher; }
	public void setPublisher(String value) { publisher = value; }
	
	private Date releaseDate;
	public Date getReleaseDate() { return releaseDate; }
	public void setReleaseDate(Date value) { releaseDate = value; }
	
	private Integer trackNumber;
	public Integer getTrackNumber() { return trackNumber; }
	public void setTrackNumber(Integer value) { trackNumber = value; }
	
	private Integer cdNumber;
	public Integer getCdNumber() { return cdNumber; }
	public void setCdNumber(Integer value) { cdNumber = value; }
	
	private Integer duration;
	public Integer getDuration() { return duration; }
	public void setDuration(Integer value) { duration = value; }
	
	private String rating;
	public String getRating() { return rating; }
	public void setRating(String value) { rating = value; }
	
	private String rights;
	public String getRights() { return rights; }
	public void setRights(String value) { rights = value; }
	
	private Integer childCount;
	public Integer getChildCount() { return childCount; }
	public void setChildCount(Integer value) { childCount = value; }
	
	/**
	 * Set only by setChildren; hasLoadedChildren reports this flag unless the child count is zero.
	 */
	private Boolean hasLoadedChildren = false;
	
	/**
	 * The getters return a new array on each call, so changing that array leaves this list
	 * untouched.
	 */
	private ArrayList<ContentFile> files = new ArrayList<ContentFile>();
	public ContentFile[] getFiles() { return files.toArray(new ContentFile[0]); }
	public void addContentFile(ContentFile file) { files.add(file); }
	/**
	 * Appends to the files already held instead of replacing them, so calling it twice keeps both
	 * sets; setCategories and setChildren append the same way.
	 */
	public void setFiles(ContentFile[] value) { files.addAll(Arrays.asList(value)); }

	private ArrayList<String> categories = new ArrayList<String>();
	public String[] getCategories() { return categories.toArray(new String[0]); }
	public void setCategories(String[] value) { categories.addAll(Arrays.asList(value)); }
	
	private ArrayList<ContentItem> children = new ArrayList<ContentItem>();
	public ContentItem[] getChildren() { return children.toArray(new ContentItem[0]); }
	/**
	 * Marks children as loaded even when the array is empty.
	 */
	public void setChildren(ContentItem[] value) { hasLoadedChildren = true; children.addAll(Arrays.asList(value)); }
	
	public void addCategory(String category) {
		categories.add(category);
	}
	
	/**
	 * Returns the name of the first file whose type equals fileType, or an empty string when no
	 * file matches.
	 */
	public String getFileName(String fileType) {
		String returnValue = "";
		for(ContentFile file:files) {
			if(file.getType().equals(fileType)) {
				returnValue = file.getName();
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Same scan as getFileName, but returns the file itself, or null when no type matches.
	 */
	public ContentFile getFile(String fileType) {
		ContentFile returnValue = null;
		for(ContentFile file:files) {
			if(file.getType().equals(fileType)) {
				returnValue = file;
				break;
			}
		}
		return returnValue;
	}
	
	/**
	 * Compares boxed ids with equals, so a match needs equal values, not the same object; returns
	 * null when no id matches.
	 */
	public ContentFile getFile(Long fileId) {
		ContentFile returnValue = null;
		for(ContentFile file:files) {
			if(file.getFileId().equals(fileId)) {
				returnValue = file;
				break;
			}
		}
		return returnValue;
	}
	
	public ContentFile getFile(IFileUsage usage) {
		return usage.getFile(files.toArray(new ContentFile[0]));
	}
	
	public ContentFile[] getFiles(IFileUsage usage) {
		return usage.getFiles(files.toArray(new ContentFile[0]));
	}
	
	/**
	 * Concatenates each usage's result in the order of the usages array. A usage that returns null
	 * or an empty array adds nothing, and a file returned by two usages appears twice.
	 */
	public ContentFile[] getFiles(IFileUsage[] usages) {
		// This local list shadows the files field; this.getFiles(usage) still reads the field.
		ArrayList<ContentFile> files = new ArrayList<ContentFile>();
		for(int i=0; i<usages.length; i++) {
			ContentFile[] currentFiles = this.getFiles(usages[i]);
			if(currentFiles != null && currentFiles.length > 0) {
				files.addAll(Arrays.asList(currentFiles));
			}
		}
		return files.toArray(new ContentFile[0]);
	}
	
	/**
	 * Files picked by WidevineFileUsage come first in the result, then those picked by
	 * VideoFileUsage.
	 */
	public ContentFile[] getVideoFiles() {
		return this.getFiles(new IFileUsage[] {
			new WidevineFileUsage(),
			new VideoFileUsage()
		});
	}
	
	public ContentFile getPreviewImage() {
		return this.getFile(new PreviewImageFileUsage());
	}
	
	public Boolean hasLoadedChildren() {
		// A zero child count counts as loaded even if setChildren never ran, since there is
		// nothing to fetch.
		return this.getChildCount() == 0 ? true : hasLoadedChildren;
	}
	
	public Boolean hasChildren() {
		return childCount > 0 ? true : false;
	}
	
	/**
	 * Depth first: this item's deliverable files come first, then each child's in child order, and
	 * each child includes its own children.
	 */
	public ContentFile[] getDeliverableFiles(Boolean includeChildren) {
		ArrayList<ContentFile> downloadableFiles = new ArrayList<ContentFile>();
		DeliverableFileUsage usage = new DeliverableFileUsage();
		ContentFile[] parentFiles = this.getFiles(usage);
		if(parentFiles != null && parentFiles.length > 0) {
			downloadableFiles.addAll(Arrays.asList(parentFiles));
		}
		// With includeChildren false, only this item's own files are returned; only children
		// already added through setChildren are ever visited.
		if(includeChildren) {
			for(ContentItem child:children) {
				ContentFile[] childFiles = child.getDeliverableFiles(includeChildren);
				if(childFiles != null && childFiles.length > 0) {
					downloadableFiles.addAll(Arrays.asList(childFiles));
				}
			}
		}
		
		return downloadableFiles.toArray(new ContentFile[0]);
	}
	
	public ContentFile[] getImageFiles(String role) {
		return this.getFiles(new IFileUsage[] {
			new AnyImageFileUsage("Image", role)
		});
	}
	
	public String toString() {
		return String.format("%s - %s", name, author);
	}
	
	@SuppressLint("DefaultLocale")
	public String getDurationString() {
		return StringHelper.getDurationString(duration);
	}
	
	/**
	 * Sums the lengths over this item and all loaded descendants. A total of zero or less gives
	 * the literal "0" instead of a formatted size.
	 */
	public String getFileSizeString() {
		ContentFile[] downloadableFiles = this.getDeliverableFiles(true);
		Long contentLength = 0L;
		for(int i=0; i<downloadableFiles.length; i++) {
			contentLength += downloadableFiles[i].getLength();
		}
		return contentLength <= 0 ? "0" : StringHelper.getFileSizeString(contentLength);
	}
	
	/**
	 * Checks direct children only; grandchildren are not searched.
	 */
	public Boolean isChild(Long contentId) {
		for(ContentItem child:children) {
			if(child.contentId.equals(contentId)) return true;
		}
		return false;
	}
	
	public Boolean hasVideoFiles() {
		return this.getVideoFiles().length > 0 ? true : false;
	}
	
	/**
	 * Searches the whole loaded tree, so a file id that belongs to a descendant also counts.
	 */
	public Boolean isDeliverableFile(Long fileId) {
		ContentFile[] downloadableFiles = this.getDeliverableFiles(true);
		for(ContentFile file:downloadableFiles) {
			if(file.getFileId().equals(fileId)) return true;
		}
		return false;
	}
	
	/**
	 * Checks only the files returned for the "Thumbnail" role of the Image usage; an id found only
	 * under other roles gives false.
	 */
	public Boolean isArtworkFile(Long fileId) {
		ContentFile[] imageFiles = this.getImageFiles("Thumbnail");
		for(ContentFile file:imageFiles) {
			if(file.getFileId().equals(fileId)) return true;
		}
		return false;
	}
	
}
