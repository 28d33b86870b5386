package com.zalnotec.android.portal.consumerdevices;

import java.util.Date;

/**
 * Device record that the serializer fills from the registerDevice response.
 */
public class ConsumerDeviceInfo {

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the properties
     */
    public Property[] getProperties() {
        return properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(Property[] properties) {
        this.properties = properties;
    }

    private Date creationDate;
    /**
     * Stored as the response gives it; later calls take a device token as a plain string.
     */
    private String token;
    private String deviceType;
    private String displayName;
    private Property[] properties;

}
