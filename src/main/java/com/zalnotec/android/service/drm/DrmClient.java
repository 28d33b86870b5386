/*
 * Fetches a play token for a content item and file from a DRM REST service. It builds the request
 * URL from the service address and calls the inherited Get with the application's stored user name
 * and password, expecting a String.
 */
package com.zalnotec.android.service.drm;

import android.content.Context;

import com.zalnotec.android.portal.helpers.GsonSerializer;
import com.zalnotec.android.portal.helpers.ISerializer;
import com.zalnotec.android.client.R;
import com.zalnotec.android.client.ZalnoTecApplication;
import com.zalnotec.android.service.RestClient;

public class DrmClient extends RestClient {
	
	private String urlPlayTokenFormat;
	private ISerializer serializer;
	
	public DrmClient(Context context) throws InstantiationException, IllegalAccessException
	{
		super(context);
		
		String serviceUrl = getServiceUrl();

		this.urlPlayTokenFormat = String.format("%s/playtoken/%s", serviceUrl, "%s/%s");

		this.serializer = new GsonSerializer();
	}

	@Override
	protected int getServiceUrlResourceId() {
		return R.string.url_service_drm;
	}

	@Override
	protected ISerializer getSerializer() {
		return this.serializer;
	}
		
	public String getPlayToken(Long contentItemId, Long fileId) throws Throwable
	{
		// Fills both placeholders, so ids 5 and 9 give ".../playtoken/5/9".
		String urlPlayToken = String.format(this.urlPlayTokenFormat, 
				contentItemId, 
				fileId);
		
		String playToken = Get(urlPlayToken,
				ZalnoTecApplication.getUserName(),
				ZalnoTecApplication.getPassword(),
				String.class);
		
		return playToken;
	}
	
}
