/*
 * Selects thumbnail images from a set of content files, meaning entries whose type is "Image" and
 * whose role is "Thumbnail". getFile returns the first match in array order, or null. getFiles
 * returns every match in that order, as an empty array when none match.
 */
package com.zalnotec.android.client;

import com.zalnotec.android.content.ContentFile;

import java.util.ArrayList;

public class PreviewImageFileUsage implements IFileUsage 
{
	@Override
	public ContentFile getFile(ContentFile[] files) 
	{
		for(int index=0; index<files.length; index++) 
		{
			ContentFile file = files[index];
			if(file.getType().equals("Image") && file.getRole().equals("Thumbnail")) 
			{
				return file;
			}
		}
		return null;
	}

	@Override
	public ContentFile[] getFiles(ContentFile[] files) 
	{
		ArrayList<ContentFile> validFiles = new ArrayList<ContentFile>();
		for(int index=0; index<files.length; index++) 
		{
			ContentFile file = files[index];
			if(file.getType().equals("Image") && file.getRole().equals("Thumbnail")) 
			{
				validFiles.add(file);
			}
		}
		return validFiles.toArray(new ContentFile[0]);
	}
}
