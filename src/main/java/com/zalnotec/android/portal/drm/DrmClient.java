package com.zalnotec.android.portal.drm;

import android.content.Context;
import android.util.Log;

import com.zalnotec.android.portal.RestClient;
import com.zalnotec.android.portal.helpers.GsonSerializer;
import com.zalnotec.android.portal.helpers.ISerializer;

public class DrmClient extends RestClient
{
	private String userName;
	private String password;
    private String urlPlayTokenFormat;
    private ISerializer serializer;
    
    public DrmClient(Context context, String portalDrmUrl, String userName, String password) throws InstantiationException, IllegalAccessException {
        super(context);
        String serviceUrl = portalDrmUrl;
    	
        this.userName = userName;
        this.password = password;

        // Only the first %s is filled here. The literal "%s/%s" stays as the placeholders for the
        // content item id and file id, so base "b" gives "b/playtoken/%s/%s".
        this.urlPlayTokenFormat = String.format("%s/playtoken/%s", serviceUrl, "%s/%s");
        serializer = new GsonSerializer();
    }

    @Override
    protected ISerializer getSerializer() {
        return serializer;
    }
    
    //region Public Methods

    /// <summary>
    /// Gets a PlayToken for the given content item and file
    /// </summary>
    /// <param name="contentItemId">The parent file's id in Portal</param>
    /// <param name="fileId">The subitem id of the asset in portal whose play token is being asked for</param>
    public String getPlayToken(Long contentItemId, Long fileId) throws Throwable {
        // With ids 12 and 34 this gives "b/playtoken/12/34". A null id is formatted as "null".
        String urlPlayToken = String.format(this.urlPlayTokenFormat, contentItemId, fileId);

        Log.d("getPlayToken", "ulrPlayToken = " + urlPlayToken);
        // Long.toString unboxes, so a null id throws NullPointerException here, after the URL is
        // built.
        Log.d("getPlayToken", "contentItemId = " + Long.toString(contentItemId));
        Log.d("getPlayToken", "fileId = " + Long.toString(fileId));
        Log.d("getPlayToken", "userName = " + this.userName);
        
        // The response body is deserialized as a String through the Gson serializer.
        String playToken = this.Get(urlPlayToken, this.userName, this.password, String.class);
        
        return playToken;
    }
    //endregion Public Methods
}
