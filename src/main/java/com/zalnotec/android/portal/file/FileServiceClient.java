/*
 * Builds file-service URLs under a base URL and opens each one as a stream through
 * RestHelper.getStream. Each constructor stores the base URL, then setupUrls derives the file and
 * download URLs from it; only the three-argument constructor sets credentials, which otherwise
 * stay null.
 */
package com.zalnotec.android.portal.file;

import com.zalnotec.android.portal.helpers.RestHelper;

import java.io.IOException;
import java.io.InputStream;

public class FileServiceClient
{
	//region Private Fields
	private String getFileUrl;
	private String downloadUrl;
	private String serviceUrl;
	private String userName;
	private String password;
	//endregion Private Fields
	
	//region Constructors
	public FileServiceClient(String portalFileUrl)
	{
		serviceUrl = portalFileUrl;
		// setupUrls reads serviceUrl, so the assignment above has to come first.
		setupUrls(true);
	}
	
	public FileServiceClient(String portalFileUrl, Boolean useHttps)
	{
		serviceUrl = portalFileUrl;
		setupUrls(useHttps);
	}
	
	private void setupUrls(Boolean useHttps) {
        getFileUrl = String.format("%s/file", serviceUrl);
        downloadUrl = String.format("%s/download", serviceUrl);
    }
	
	public FileServiceClient(String portalFileUrl, String userName, String password)
	{
		this(portalFileUrl);
		this.userName = userName;
		this.password = password;
	}
	//endregion Constructors
	
	//region Public Methods
	public InputStream getFile(Long rootId, Long contentId, String fileName) throws IOException {
		// With rootId 1, contentId 2 and fileName a.txt this gives <getFileUrl>/1/2/a.txt.
		String url = String.format("%s/%s/%s/%s", getFileUrl, rootId, contentId, fileName);
		return RestHelper.getStream(url, userName, password);
	}
	
	public InputStream download(Long fileId, String extension) throws IOException {
		// For fileId 42, extension .mp4 gives 42.mp4 and a null extension gives 42; the extension
		// must carry its own dot.
		String downloadId = extension == null? fileId.toString() : fileId.toString() + extension;
		String url = String.format("%s/%s", downloadUrl, downloadId);
		return RestHelper.getStream(url, userName, password);
	}
	//endregion Public Methods
}
