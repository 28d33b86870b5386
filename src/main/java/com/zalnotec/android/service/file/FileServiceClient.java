/*
 * Opens input streams from a file service whose base address comes from application settings,
 * sending optional credentials with each request. getFile addresses a file by root id, content id
 * and name, while download addresses one by file id plus an optional extension.
 */
package com.zalnotec.android.service.file;

import com.zalnotec.android.portal.helpers.RestHelper;
import com.zalnotec.android.client.ZalnoTecApplication;

import java.io.IOException;
import java.io.InputStream;

public class FileServiceClient {

	private String serviceUrl;
	
	private String downloadUrl;
	private String getFileUrl;
	
	private String userName;
	private String password;
	
	public FileServiceClient()
	{
		setupUrls(true);
	}
	
	public FileServiceClient(Boolean useHttps)
	{
		setupUrls(useHttps);
	}
	
	// The secure flag is currently ignored; the configured file service URL is always used.
	private void setupUrls(Boolean secure)
	{
		this.serviceUrl = ZalnoTecApplication.getFileServiceUrl();
		
		this.getFileUrl = String.format("%s/file", this.serviceUrl);
		this.downloadUrl = String.format("%s/download", this.serviceUrl);
	}
	
	/**
	 * Chains to the no-argument constructor so the URLs exist before the credentials are stored;
	 * the other constructors leave both credentials null.
	 */
	public FileServiceClient(String userName, String password)
	{
		this();
		
		this.userName = userName;
		this.password = password;
	}
	
	public InputStream getFile(Long rootId, Long contentId, String fileName) throws IOException
	{
		return RestHelper.getStream(String.format("%s/%s/%s/%s", 
				this.getFileUrl,
				rootId,
				contentId,
				fileName), this.userName, this.password);
	}
	
	public InputStream download(Long fileId, String extension) throws IOException
	{
		// A null extension leaves the bare id, and no separator is added otherwise: id 42 with
		// ".pdf" gives ".../download/42.pdf".
		return RestHelper.getStream(String.format("%s/%s", 
				this.downloadUrl, 
				extension == null ? 
						fileId.toString() :
							fileId.toString() + extension), 
				this.userName, 
				this.password);
	}
	
}
