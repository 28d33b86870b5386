/*
 * Picks out the content files whose role is exactly "Delivery". getFiles returns every match in
 * the input order, and getFile returns only the first match.
 */
package com.zalnotec.android.client;

import com.zalnotec.android.content.ContentFile;

import java.util.ArrayList;

public class DeliverableFileUsage implements IFileUsage {

	@Override
	public ContentFile[] getFiles(ContentFile[] files) {
		ArrayList <ContentFile> validFiles = new ArrayList<ContentFile> () ;
		for(int i=0; i < files.length; i++){
			ContentFile file = files[i] ;
			// The match is case-sensitive, and a file whose role is null throws here because
			// equals is called on the role.
			if(file.getRole().equals("Delivery")){
				validFiles.add(file);
			}
		}
		
		return validFiles.toArray(new ContentFile[]{});
	}

	@Override
	public ContentFile getFile(ContentFile[] files) {
		for(int i=0; i < files.length; i++){
			ContentFile file = files[i] ;
			if(file.getRole().equals("Delivery")){
				return file;
			}
		}
		
		// Returns null when no file matches, which includes an empty input array.
		return null;
	}

}
