/*
 * Carries the body that getContentItemInfos posts: a device token and the content item ids, both
 * set just before the request is sent.
 */
package com.zalnotec.android.service.consumerdevices;

public class ContentInfosRequestModel {
	
	private String deviceToken; 
	public String getDeviceToken() { return deviceToken; }
	public void setDeviceToken(String value) { this.deviceToken = value; }

	private Long[] contentItemIds;
	public Long[] getContentItemIds() { return contentItemIds; }
	public void setContentItemIds(Long[] value) { contentItemIds = value; }
	
}
