package com.zalnotec.android.portal.consumerdevices;

/**
 * Body for the content-item-infos POST: the ids to look up and the token of the device asking.
 */
public class ContentInfosRequestModel {

    /**
     * @return the deviceToken
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * @param deviceToken the deviceToken to set
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * @return the contentItemIds
     */
    public Long[] getContentItemIds() {
        return contentItemIds;
    }

    /**
     * @param contentItemIds the contentItemIds to set
     */
    public void setContentItemIds(Long[] contentItemIds) {
        this.contentItemIds = contentItemIds;
    }

    private String deviceToken;
    private Long[] contentItemIds;

}
