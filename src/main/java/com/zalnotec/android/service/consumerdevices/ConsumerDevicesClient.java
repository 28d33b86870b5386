/*
 * Builds each endpoint URL once from the base service URL and sends consumer-device requests
 * through the inherited Post, Get and PerformStreamRequest helpers. The constructor calls super
 * first because getServiceUrl is read right after it to form every URL. getServiceUrlResourceId
 * gives the base class R.string.url_service_consumer_devices. getSerializer hands back the one
 * serializer made here.
 */
package com.zalnotec.android.service.consumerdevices;

import android.content.Context;

import com.zalnotec.android.portal.helpers.GsonSerializer;
import com.zalnotec.android.portal.helpers.ISerializer;
import com.zalnotec.android.client.R;
import com.zalnotec.android.client.ZalnoTecApplication;
import com.zalnotec.android.service.RestClient;

import java.io.InputStream;

/**
 * Client for the consumer-device endpoints. Every call except authenticate sends the user name and
 * password held by ZalnoTecApplication, read at the time of the call.
 */
public class ConsumerDevicesClient extends RestClient {
	
	private String urlAuthenticate;
	private String urlRegisterDevice;
	private String urlUserContent;
	private String urlContentItemInfos;
	private String urlGetFileStream;
	
	private ISerializer serializer; 
		
	@SuppressWarnings("unused")
	private String userName = "Administrator";
	@SuppressWarnings("unused")
	private String password = "YOUR_PASSWORD";
	
	/**
	 * Each URL appends a fixed path to the base. For example, a base of B gives B/device/register
	 * and B/files/download.
	 */
	public ConsumerDevicesClient(Context context) throws InstantiationException, IllegalAccessException {
		super(context);
		String baseServiceUrl = getServiceUrl();
		urlAuthenticate = String.format("%s/user/authenticate", baseServiceUrl);
		// This assignment replaces the one above, so authenticate posts to the URL that carries a
		// token query parameter.
		urlAuthenticate = String.format("%s/user/authenticate?token=%s", baseServiceUrl,"1234567890--0987654321");
		urlRegisterDevice = String.format("%s/device/register", baseServiceUrl);
		urlUserContent = String.format("%s/user/content", baseServiceUrl);
		urlContentItemInfos = String.format("%s/content-item-infos", baseServiceUrl);
		urlGetFileStream = String.format("%s/files/download", baseServiceUrl);		
		// One serializer instance is created here, and every getSerializer call returns it, so all
		// requests from this client share it.
		serializer = new GsonSerializer();		
	}
	
	@Override
	protected int getServiceUrlResourceId() {
		return R.string.url_service_consumer_devices;
	}
	
	@Override
	protected ISerializer getSerializer() {		
		return serializer;
	}
	

	/**
	 * Unlike the other calls, this uses the credentials the caller passes, sends a null body and
	 * names UserInfo.class as the result type.
	 */
	public UserInfo authenticate(String userName, String password) throws Throwable {
		return Post(urlAuthenticate, userName, password, null, UserInfo.class);
	}

	
	public ConsumerDeviceInfo registerDevice(DeviceData deviceData) throws Throwable {
		return Post(urlRegisterDevice, ZalnoTecApplication.getUserName(), ZalnoTecApplication.getPassword(), deviceData, ConsumerDeviceInfo.class);
	}
	
	
	/**
	 * This is the only Get call; it sends no body and names Long[].class as the result type, so
	 * the content ids come back as boxed Longs.
	 */
	public Long[] getUserContent() throws Throwable {
		return Get(urlUserContent, ZalnoTecApplication.getUserName(), ZalnoTecApplication.getPassword(), Long[].class);
	}
	
	
	/**
	 * The request pairs these ids with the device token held by ZalnoTecApplication at the
	 * time of the call.
	 */
	public ContentItemInfo[] getContentItemInfos(Long[] contentIds) throws Throwable {
		// A null or empty contentIds array is put into the request as is; nothing checks it here.
		ContentInfosRequestModel request = new ContentInfosRequestModel();
		
		request.setDeviceToken(ZalnoTecApplication.getDeviceToken());
		request.setContentItemIds(contentIds);
		
		return Post(urlContentItemInfos, ZalnoTecApplication.getUserName(), ZalnoTecApplication.getPassword(), request, ContentItemInfo[].class);
	}
	
	
	public InputStream download(Long fileId, String extension) throws Throwable {
	
		// The id becomes the last path segment, so file id 42 gives B/files/download/42.
		// Long.toString unboxes fileId, so a null id throws NullPointerException before any
		// request is made.
		String urlRequest = urlGetFileStream + "/" + Long.toString(fileId);
		return PerformStreamRequest(urlRequest, ZalnoTecApplication.getUserName(), ZalnoTecApplication.getPassword());
	}

}
