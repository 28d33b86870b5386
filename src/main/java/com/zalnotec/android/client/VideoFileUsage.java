/*
 * Selects content files whose type equals "Video": getFile returns the first match in array order
 * or null, getFiles returns every match in order, possibly an empty array.
 */
package com.zalnotec.android.client;

import com.zalnotec.android.content.ContentFile;

import java.util.ArrayList;

public class VideoFileUsage implements IFileUsage {

	public String type;
	public VideoFileUsage() {
		type = "Video";
	}
	
	@Override
	public ContentFile getFile(ContentFile[] files) {
		for(int j = 0; j < files.length; j++){
			ContentFile file = files[j];
			if(file.getType().equals(type)){
				return file;
			}
		}
		return null;
	}
	
	@Override
	public ContentFile[] getFiles(ContentFile[] files) {
		ArrayList<ContentFile> validFiles = new ArrayList<ContentFile>();
		for(int j = 0; j < files.length; j++){
			ContentFile file = files[j];
			if(file.getType().equals(type))
				validFiles.add(file);
		}
		return validFiles.toArray(new ContentFile[0]);
	}

}
