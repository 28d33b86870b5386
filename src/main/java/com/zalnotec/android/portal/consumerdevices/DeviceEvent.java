package com.zalnotec.android.portal.consumerdevices;

import java.util.Date;

/**
 * Body for logging one device event. The call sends it and never reads a reply.
 */
public class DeviceEvent {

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
     * @return the timeStamp
     */
    public Date getTimeStamp() {
        return timeStamp;
    }

    /**
     * @param timeStamp the timeStamp to set
     */
    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * @return the eventId
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * @param eventId the eventId to set
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * @return the contentItemId
     */
    public Long getContentItemId() {
        return contentItemId;
    }

    /**
     * @param contentItemId the contentItemId to set
     */
    public void setContentItemId(Long contentItemId) {
        this.contentItemId = contentItemId;
    }

    /**
     * @return the properties
     */
    public Property[] getProperties() {
        return properties;
    }

    /**
     * @param values the properties to set
     */
    public void setProperties(Property[] values) {
        this.properties = values;
    }

    /**
     * The token identifies the device. contentItemId is a wrapper type and may stay null for
     * events that are not tied to an item.
     */
    private String deviceToken;
    private Date timeStamp;
    private String eventId;
    private Long contentItemId;
    private Property [] properties;

}
